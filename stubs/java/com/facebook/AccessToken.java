// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, one current at a time.
package com.facebook;

public final class AccessToken {

    private static volatile AccessToken sCurrentAccessToken;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /** Null signs out. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }
}
