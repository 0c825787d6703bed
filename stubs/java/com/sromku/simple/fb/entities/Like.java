/*
 * Stand-in for Simple Facebook's Like: one like ({id, name}) of the sign-in stand-in's account.
 */
package com.sromku.simple.fb.entities;

import org.json.JSONObject;

public class Like {
    private final String id;
    private final String name;

    private Like(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Like create(JSONObject json) {
        return new Like(json.optString("id", null), json.optString("name", null));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
