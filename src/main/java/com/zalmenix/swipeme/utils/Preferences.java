package com.zalmenix.swipeme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's stored settings and session (one SharedPreferences file), plus two small file helpers.
 */
public class Preferences {

    private static final String TAG = "Preferences";
    private static final String PREFS_NAME = "swipeme";

    SharedPreferences preferences;

    public Preferences(Context context) {
        // MODE_PRIVATE, so only this app reads the file. Every instance shares the same file.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A missing key reads as "", never null. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // commit() writes synchronously, and every put here blocks the calling thread until the
        // write finishes.
        preferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /** The list kept under key, in the order it was put; empty when nothing is stored. */
    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<String>();
        String stored = preferences.getString(key, "");
        // "" means nothing was stored, so an empty list is returned without parsing.
        if (stored.equals("")) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } catch (JSONException e) {
            // Unparseable stored text gives an empty list; the error is only logged.
            Log.e(TAG, "getListString " + key + ": " + e);
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        // The list is stored as a JSON array string, which keeps the order and allows commas
        // inside items.
        JSONArray array = new JSONArray();
        for (String item : list) {
            array.put(item);
        }
        putString(key, array.toString());
    }

    /** Removes everything stored (logout). */
    public void clear() {
        // Clears every key in this file, not only the session keys.
        preferences.edit().clear().commit();
    }

    /** Decodes an image file; null when it is missing or not an image. */
    public Bitmap getImage(String path) {
        if (path == null) {
            return null;
        }
        // Decodes at full size, so a large file costs full memory.
        return BitmapFactory.decodeFile(path);
    }

    public void deleteImage(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // A missing file is not an error; only a failed delete is logged.
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "deleteImage: could not delete " + path);
        }
    }
}
