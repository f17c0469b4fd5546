/*
 * Static helpers built on one application Context, which must be installed through setAppContext
 * before the other accessors are used, since nearly all of them dereference it. From it they
 * derive resources, package metadata, version strings, debug and test flags, the launch intent,
 * content streams and system services. Several derived values are SuspendValue suppliers that read
 * the context when requested.
 */
package com.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.utils.executor.SuspendValue;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class PackageUtils {
    /**
     * Volatile so a context set on one thread is seen by others; while it is still null, the
     * accessors that use it throw NullPointerException.
     */
    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context appContext) {
        PackageUtils.appContext = appContext;
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    public static String getString(String resName) {
        int resId = getResources().getIdentifier(resName, "string", getPackageName());
        // getIdentifier returns 0 when no string resource has this name, so that case is reported
        // as an IllegalArgumentException naming the resource.
        if (resId == 0) {
            throw new IllegalArgumentException("Resource not found: " + resName);
        }
        return getResources().getString(resId);
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    public static PackageManager getPackageManager() {
        return getAppContext().getPackageManager();
    }

    public static PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exc) {}
        // Not finding the app's own package is treated as impossible: the exception is swallowed
        // and replaced by an IllegalStateException without a cause.
        throw new IllegalStateException();
    }

    public static String getFullPackageVersion() {
        PackageInfo packageInfo = getPackageInfo();
        // For example, versionName " 2.3 " and versionCode 41 give "2.3.41".
        return packageInfo.versionName.trim() + "." + packageInfo.versionCode;
    }

    @Deprecated
    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(getAppContext());
    }

    private static final String TEST_VERSION_PREFIX = "100.0.0.";
    private static final SuspendValue<Boolean> isDebugVersion = new SuspendValue<>(() -> 0 != (getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    private static final SuspendValue<Boolean> isTestVersion = new SuspendValue<>(() -> isDebugVersion() || getFullPackageVersion().startsWith(TEST_VERSION_PREFIX));

    public static boolean isDebugVersion() {
        return isDebugVersion.get();
    }

    public static boolean isTestVersion() {
        return isTestVersion.get();
    }

    private static final SuspendValue<Intent> sOpenAppIntent = new SuspendValue<>(() -> getAppContext()
            .getPackageManager()
            .getLaunchIntentForPackage(getPackageName()));

    public static Intent getOpenAppIntent() {
        // Returns a new Intent built from the stored one, so callers can add flags or extras
        // without changing the shared value.
        return new Intent(sOpenAppIntent.get());
    }

    public static boolean launchCamera(Activity activity) {
        try {
            activity.startActivity(new Intent("android.media.action.STILL_IMAGE_CAMERA"));
            return true;
        } catch (Exception e) {
            // Any failure, such as no activity handling the still-image camera action, is reported
            // as false.
            return false;
        }
    }

    public static ContentResolver getContentResolver() {
        return getAppContext().getContentResolver();
    }

    public static InputStream openStream(Uri uri) throws FileNotFoundException {
        return getContentResolver().openInputStream(uri);
    }

    public static boolean isFirstLaunch() {
        SharedPreferences pref = PreferencesUtils.getSharedPreferences("launch_pref");
        if(!pref.getBoolean("launched", false)) {
            // The flag is saved before the check, so only the first call can return true, and only
            // when the install and last-update times are equal, meaning the app was never updated.
            PreferencesUtils.savePreference(pref, "launched", true);
            PackageInfo packageInfo = getPackageInfo();
            return packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        }
        return false;
    }

    /**
     * Uses getString(int) with the looked-up id, so a missing app_name gives id 0 and fails in
     * Resources instead of raising the IllegalArgumentException from getString(String).
     */
    private static final SuspendValue<String> appName = new SuspendValue<>(() -> getString(getResources().getIdentifier("app_name", "string", getPackageName())));

    public static String getAppName() {
        return appName.get();
    }

    public static AlarmManager getAlarmManager() {
        return (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
    }
}
