/*
 * Stand-in for the Facebook SDK's GraphRequest: the "me" request answers the signed-in account
 * (see LocalAccount) with its albums in the Graph shape
 * {id, name, albums: {data: [{id, name, count, photos: {data: [{id, width, height,
 * images: [{width, height, source}]}]}}]}}, sources being file: URLs of the photo files.
 * The callback is posted to the main looper, as the SDK delivers it there.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Unlike the SDK, whose executeAsync sends a network request and returns a
     * GraphRequestAsyncTask, this stub returns nothing and builds the answer at once from the
     * local account; only the callback is posted for later.
     */
    public void executeAsync() {
        JSONObject object = null;
        String error = null;
        JSONObject account = LocalAccount.current();
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken() || account == null) {
            error = "An active access token must be used to query information about the current user.";
        } else {
            try {
                object = me(account, parameters.getString("fields"));
            } catch (JSONException e) {
                Log.e(TAG, "account file: " + e);
                error = e.toString();
            }
        }
        final JSONObject answer = object;
        final GraphResponse response = new GraphResponse(object, error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onCompleted(answer, response);
            }
        });
    }

    private static JSONObject me(JSONObject account, String fields) throws JSONException {
        JSONObject me = new JSONObject();
        me.put("id", account.getString("id"));
        me.put("name", account.optString("name"));
        // Only whether fields mentions albums is read here: id and name are always returned, and
        // any other requested field is left out.
        if (fields != null && !fields.contains("albums"))
            return me;
        JSONArray albums = new JSONArray();
        JSONArray given = account.optJSONArray("albums");
        for (int a = 0; given != null && a < given.length(); a++) {
            JSONObject g = given.getJSONObject(a);
            JSONArray names = g.optJSONArray("photos");
            JSONArray photos = new JSONArray();
            for (int p = 0; names != null && p < names.length(); p++) {
                String file = names.getString(p);
                int[] size = LocalAccount.photoSize(file);
                JSONObject image = new JSONObject();
                image.put("width", size[0]);
                image.put("height", size[1]);
                image.put("source", LocalAccount.photoUrl(file));
                JSONObject photo = new JSONObject();
                photo.put("id", g.getString("id") + "_" + (p + 1));
                photo.put("width", size[0]);
                photo.put("height", size[1]);
                photo.put("images", new JSONArray().put(image));
                photos.put(photo);
            }
            JSONObject album = new JSONObject();
            album.put("id", g.getString("id"));
            album.put("name", g.optString("name"));
            album.put("count", photos.length());
            album.put("photos", new JSONObject().put("data", photos));
            albums.put(album);
        }
        me.put("albums", new JSONObject().put("data", albums));
        return me;
    }
}
