/*
 * Stand-in for Firebase Cloud Storage (com.google.firebase.storage), which Maven Central does not
 * serve. Only what the app calls. No storage bucket is reachable from this build: references are
 * made from gs:// URLs as the real client makes them, and every download fails.
 */
package com.google.firebase.storage;

public final class FirebaseStorage {
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://")) {
            throw new IllegalArgumentException("The storage Uri must start with gs://: " + url);
        }
        return new StorageReference(url);
    }
}
