/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which Maven Central does
 * not serve. Only what the app calls. No remote config server is reachable from this build, so a
 * fetch always fails, no value is ever activated, and every key reads as the empty string, as the
 * real client reads a key it has neither fetched nor been given a default for.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("No remote config server"));
    }

    public String getString(String key) {
        return "";
    }
}
