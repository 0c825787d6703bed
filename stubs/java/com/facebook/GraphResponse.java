/*
 * Stand-in for the Facebook SDK's GraphResponse: what GraphRequest's stand-in answered (the JSON
 * object, or an error message).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error == null ? String.valueOf(object) : "error: " + error) + "}";
    }
}
