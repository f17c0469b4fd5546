/*
 * Stand-in for Google sign-in (Play services auth), which cannot be had here. Asked to sign in,
 * it signs in a local account of this device at once, with no Google server and no screen, and
 * gives it a new random access token; the account stays signed in (in the app's preferences)
 * until signOut. The Google Photos library server stand-in accepts only that token.
 */
package com.google.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GoogleSignIn {

    private static final String PREFS = "google_sign_in";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_TOKEN = "token";

    private static final String LOCAL_EMAIL = "local.account@localhost";
    private static final String LOCAL_NAME = "Local account";

    private GoogleSignIn() {
    }

    /**
     * The signed-in account, or null.
     */
    public static GoogleAccount getAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        return token == null ? null : new GoogleAccount(prefs.getString(KEY_EMAIL, null), prefs.getString(KEY_NAME, null), token);
    }

    /**
     * Signs in the local account with a new token, replacing any earlier sign-in.
     */
    public static GoogleAccount signIn(Context context) {
        prefs(context).edit()
                .putString(KEY_EMAIL, LOCAL_EMAIL)
                .putString(KEY_NAME, LOCAL_NAME)
                .putString(KEY_TOKEN, UUID.randomUUID().toString())
                .commit();
        return getAccount(context);
    }

    public static void signOut(Context context) {
        prefs(context).edit().clear().commit();
    }

    /**
     * True for the token of the account signed in now.
     */
    public static boolean isValidToken(Context context, String token) {
        GoogleAccount account = getAccount(context);
        return account != null && account.getAccessToken().equals(token);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
