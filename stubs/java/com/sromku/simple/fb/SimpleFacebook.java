/*
 * Stand-in for Simple Facebook's SimpleFacebook: a plain sign-in service over a local account
 * file (com.facebook.LocalAccount: stubs/facebook/account.json, or the file the system property
 * swipeme.fb.account names). login signs that account in (AccessToken.getCurrentAccessToken() is
 * then its token) and answers onLogin; getProfile answers its Profile with the properties asked;
 * getLikes pages its likes, two at a time, through the listener's onComplete/hasNext/getNext.
 * Every answer is posted to the main looper, as the library delivers them there.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.LocalAccount;
import com.sromku.simple.fb.entities.Like;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLikesListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class SimpleFacebook {
    private static final String TAG = "SimpleFacebook";
    static final int LIKES_PAGE_SIZE = 2;

    private static SimpleFacebook instance;
    private static SimpleFacebookConfiguration configuration;

    private SimpleFacebook() {
    }

    public static void setConfiguration(SimpleFacebookConfiguration config) {
        configuration = config;
    }

    /**
     * getInstance ignores the activity it is passed, whereas the library keeps that activity for
     * its later calls.
     */
    public static synchronized SimpleFacebook getInstance(Activity activity) {
        if (instance == null)
            instance = new SimpleFacebook();
        return instance;
    }

    public void login(final OnLoginListener onLoginListener) {
        try {
            final AccessToken token = LocalAccount.signIn();
            final List<Permission> accepted = configuration == null
                    ? new ArrayList<Permission>() : new ArrayList<Permission>(configuration.permissions);
            post(new Runnable() {
                @Override
                public void run() {
                    // The declined list is always empty and onCancel is never called here, whereas
                    // the library reports the permissions the user refused and calls onCancel when
                    // the login is dismissed.
                    onLoginListener.onLogin(token.getToken(), accepted, new ArrayList<Permission>());
                }
            });
        } catch (FileNotFoundException e) {
            final String reason = "no account: " + e.getMessage();
            Log.e(TAG, reason);
            post(new Runnable() {
                @Override
                public void run() {
                    onLoginListener.onFail(reason);
                }
            });
        } catch (final Exception e) {
            Log.e(TAG, "login: " + e);
            post(new Runnable() {
                @Override
                public void run() {
                    onLoginListener.onException(e);
                }
            });
        }
    }

    public void getProfile(Profile.Properties properties, final OnProfileListener onProfileListener) {
        JSONObject account = LocalAccount.current();
        if (account == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    onProfileListener.onFail("You are not logged in");
                }
            });
            return;
        }
        final Profile profile = Profile.create(account, properties);
        post(new Runnable() {
            @Override
            public void run() {
                onProfileListener.onComplete(profile);
            }
        });
    }

    public void getLikes(String entityId, final OnLikesListener onLikesListener) {
        JSONObject account = LocalAccount.current();
        final String reason;
        if (account == null) {
            reason = "You are not logged in";
        } else if (entityId != null && !entityId.equals("me") && !entityId.equals(account.optString("id"))) {
            reason = "Unknown entity " + entityId;
        } else {
            try {
                List<Like> likes = new ArrayList<Like>();
                JSONArray given = account.optJSONArray("likes");
                for (int i = 0; given != null && i < given.length(); i++)
                    likes.add(Like.create(given.getJSONObject(i)));
                onLikesListener.setPages(likes, LIKES_PAGE_SIZE);
                return;
            } catch (final JSONException e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onLikesListener.onException(e);
                    }
                });
                return;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                onLikesListener.onFail(reason);
            }
        });
    }

    /** The library hands the login activity's result to its callback manager; nothing waits for one here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
