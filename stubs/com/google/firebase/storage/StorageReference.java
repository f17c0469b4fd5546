/*
 * Stand-in for Firebase Cloud Storage's StorageReference (com.google.firebase.storage), which Maven
 * Central does not serve. Only what the app calls. No storage bucket is reachable from this build,
 * so a download fails and leaves the target file untouched.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;

public final class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public Task<Void> getFile(File destination) {
        return Tasks.forException(new IOException("No storage bucket for " + url));
    }

    @Override
    public String toString() {
        return url;
    }
}
