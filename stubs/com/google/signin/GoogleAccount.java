/*
 * Stand-in for Google sign-in (Play services auth), which cannot be had here: the signed-in
 * account with the access token that the Google Photos library server takes.
 */
package com.google.signin;

public class GoogleAccount {

    private final String email;
    private final String displayName;
    private final String accessToken;

    GoogleAccount(String email, String displayName, String accessToken) {
        this.email = email;
        this.displayName = displayName;
        this.accessToken = accessToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
