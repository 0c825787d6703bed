/*
 * Stand-in for Simple Facebook's IdName: an id/name pair of the sign-in stand-in's account
 * (hometown, location).
 */
package com.sromku.simple.fb.entities;

import org.json.JSONObject;

public class IdName {
    private final String id;
    private final String name;

    IdName(String id, String name) {
        this.id = id;
        this.name = name;
    }

    static IdName create(JSONObject json) {
        return json == null ? null : new IdName(json.optString("id", null), json.optString("name", null));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
