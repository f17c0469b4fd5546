package com.talrivel.video.photos.data;

import com.google.signin.GoogleAccount;
import com.google.signin.GoogleSignIn;
import com.utils.PackageUtils;

import io.reactivex.rxjava3.core.Single;

/**
 * The Google account the app reads Google Photos with.
 */
public class AccountRepository {

    public boolean hasAuthToken() {
        return getAuthToken() != null;
    }

    /**
     * The signed-in account's access token, or null.
     */
    public String getAuthToken() {
        GoogleAccount account = GoogleSignIn.getAccount(PackageUtils.getAppContext());
        return account != null ? account.getAccessToken() : null;
    }

    /**
     * Signs in and gives the account's e-mail.
     */
    public Single<String> signIn() {
        return Single.fromCallable(() -> GoogleSignIn.signIn(PackageUtils.getAppContext()).getEmail());
    }
}
