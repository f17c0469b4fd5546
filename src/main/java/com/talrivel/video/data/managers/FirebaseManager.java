package com.talrivel.video.data.managers;

import android.net.Uri;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.utils.FileUtils;
import com.utils.Log;
import com.utils.PackageUtils;

import java.io.File;

/**
 * The app's access to Firebase: analytics and file storage.
 */
public class FirebaseManager {
    private static final String TAG = Log.getTag(FirebaseManager.class);

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(PackageUtils.getAppContext());
    }

    /**
     * Downloads a gs:// file into the target, blocking. False when the download fails.
     */
    public static boolean downloadStorageFile(Uri uri, File target) {
        try {
            Tasks.await(FirebaseStorage.getInstance().getReferenceFromUrl(uri.toString()).getFile(target));
            return FileUtils.checkFile(target);
        } catch (Exception e) {
            Log.e(TAG, "Download fail: ", uri, " ", e);
            return false;
        }
    }
}
