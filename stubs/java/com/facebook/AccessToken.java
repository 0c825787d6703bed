/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the account signed in through the
 * sign-in stand-in (see LocalAccount); null until SimpleFacebook.login has signed in.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** As in the SDK; null signs out. */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // This only stores the token. The SDK also caches it and broadcasts the change.
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
