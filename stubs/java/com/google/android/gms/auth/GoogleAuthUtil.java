// Stand-in for Google Play services' GoogleAuthUtil: a plain sign-in that hands out a new token per account and scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {

    /** Tokens handed out, by account name and scope, until cleared. */
    private static final Map<String, String> sTokens = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    /**
     * The account's token for the scope: the one handed out before unless it was cleared, else a
     * new one. The name becomes a com.google Account, which refuses an empty name.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return sTokens.computeIfAbsent(new Account(accountName, "com.google").name + " " + scope,
                key -> UUID.randomUUID().toString());
    }

    /** Invalidates the token, so the next getToken gives a new one. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        sTokens.values().remove(token);
    }
}
