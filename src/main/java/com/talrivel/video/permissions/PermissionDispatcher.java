package com.talrivel.video.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Asks for the storage permissions the app needs to read the device's photos and videos: the
 * media permissions from Android 13, the external storage ones before. A request whose permissions
 * are all granted already answers at once, without asking the user.
 */
public class PermissionDispatcher {

    private static final PermissionDispatcher INSTANCE = new PermissionDispatcher();

    private final AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Told once a request is over, whatever the user answered.
     */
    public static abstract class PermissionCallBack {
        /**
         * @param asked   the permissions that were asked of the user (empty when all were granted)
         * @param granted whether all the storage permissions are granted now
         */
        protected abstract void onResult(@NonNull List<String> asked, boolean granted);
    }

    /**
     * Called once the permissions were asked, whether they were granted or not.
     */
    public static abstract class PermissionAskedCallBack extends PermissionCallBack {
        public abstract void onAsked(List<String> list);

        @Override
        protected void onResult(@NonNull List<String> asked, boolean granted) {
            onAsked(asked);
        }
    }

    /**
     * onGranted when every storage permission is granted, onDenied otherwise.
     */
    public static abstract class SimpleCallback extends PermissionCallBack {
        public abstract void onGranted();

        public void onDenied() {
        }

        @Override
        protected void onResult(@NonNull List<String> asked, boolean granted) {
            if (granted) {
                onGranted();
            } else {
                onDenied();
            }
        }
    }

    public static PermissionDispatcher getInstance() {
        return INSTANCE;
    }

    public boolean hasStoragePermissions() {
        return getMissingPermissions(PackageUtils.getAppContext()).isEmpty();
    }

    public void requestStoragePermissions(@NonNull Activity activity, @Nullable Runnable onGranted, @Nullable Runnable onDenied) {
        requestStoragePermissions(activity, new SimpleCallback() {
            @Override
            public void onGranted() {
                if (onGranted != null) {
                    onGranted.run();
                }
            }

            @Override
            public void onDenied() {
                if (onDenied != null) {
                    onDenied.run();
                }
            }
        });
    }

    /**
     * The request goes through the activity's result registry, so the answer comes back to the
     * callback without the activity forwarding it.
     */
    public void requestStoragePermissions(@NonNull Activity activity, @NonNull PermissionCallBack callBack) {
        final List<String> missing = getMissingPermissions(activity);
        if (missing.isEmpty()) {
            callBack.onResult(missing, true);
            return;
        }

        final AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(((ComponentActivity) activity).getActivityResultRegistry().register(
                "permissions:storage:" + requestCounter.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    launcher.get().unregister();
                    callBack.onResult(missing, getMissingPermissions(activity).isEmpty());
                }));
        launcher.get().launch(missing.toArray(new String[0]));
    }

    private static List<String> getMissingPermissions(Context context) {
        final List<String> missing = new ArrayList<>();
        for (String permission : getStoragePermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else if (Build.VERSION.SDK_INT <= 28) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }
}
