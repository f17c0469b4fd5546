/*
 * Android helpers that open a URI in another app. They build ACTION_VIEW intents, list the
 * activities that match, choose one and start it from the application context. openUrl(Uri) runs
 * that chain through getApplicationsForUrl and both openWithApp overloads. goToMarket reuses it
 * with a market URI, and sendEmail starts a mailto intent from a given activity.
 */
package com.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.utils.executor.Executor;

import java.util.List;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    private static final String EMAIL_TEMPLATE = "mailto:%s?subject=%s&body=%s";

    public static void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            openUrl(Uri.parse(url));
        }
    }

    public static void openUrl(final Uri uri) {
        // The work is handed to Executor.runInUIThreadAsync, so openUrl returns before any app is
        // chosen and reports no outcome.
        Executor.runInUIThreadAsync(() -> {
            final boolean isPlayStoreUri = isPlayStoreUri(uri);
            final List<ResolveInfo> apps = getApplicationsForUrl(uri, true);
            // If no app can handle the URI, nothing happens.
            if (apps.size() > 0) {
                ResolveInfo resolveInfo = null;
                if (isPlayStoreUri) {
                    // For a Play Store URI, the first Play Store app wins at once. Otherwise the
                    // last app flagged isDefault is kept, and if neither is found the first listed
                    // app is used.
                    for (ResolveInfo app : apps) {
                        if (isPlayStoreApp(app)) {
                            resolveInfo = app;
                            break;
                        } else if (app.isDefault) {
                            resolveInfo = app;
                        }
                    }
                }
                if (resolveInfo == null) {
                    resolveInfo = apps.get(0);
                }
                // An explicit component is set, so no chooser is shown.
                openWithApp(uri, null,
                        new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            }
        });
    }

    public static boolean isPlayStoreUri(Uri uri) {
        return TextUtils.equals(uri.getAuthority(), "play.google.com") || TextUtils.equals(uri.getScheme(), "market");
    }

    public static boolean isPlayStoreApp(ResolveInfo resolveInfo) {
        return TextUtils.equals(resolveInfo.activityInfo.packageName, "com.android.vending");
    }

    public static List<ResolveInfo> getApplicationsForUrl(Uri uri, boolean excludeOwnApp) {
        final Intent intent = getIntentForUri(uri, null);
        final PackageManager pm = PackageUtils.getPackageManager();
        // Flags of 0 means no filtering, so the list holds every activity that matches the intent.
        final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        // Only the first entry from this app's own package is removed.
        if (excludeOwnApp) {
            final String packageName = PackageUtils.getPackageName();
            ResolveInfo found = null;
            for (ResolveInfo app : apps) {
                if (app.activityInfo != null && TextUtils.equals(packageName, app.activityInfo.packageName)) {
                    found = app;
                    break;
                }
            }
            if (found != null) {
                apps.remove(found);
            }
        }
        return apps;
    }

    public static Intent getIntentForUri(Uri uri, String mimeType) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (TextUtils.isEmpty(mimeType)) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
        }
        // BROWSABLE is added only for http and https URIs.
        if (TextUtils.equals(uri.getScheme(), "http") || TextUtils.equals(uri.getScheme(), "https")) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // setFlags replaces any existing flags with NEW_TASK. That flag is needed because
        // openWithApp starts the activity from the application context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean openWithApp(final Uri uri, final String mimeType, final ComponentName app) {
        final Intent intent = getIntentForUri(uri, mimeType);
        if (app != null) {
            intent.setComponent(app);
        }
        return openWithApp(intent);
    }

    public static boolean openWithApp(final Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            if (component != null) {
                Uri data = intent.getData();
                if (data != null) {
                    // With both an explicit target and data, the target package is granted read
                    // and write access to the URI before launch.
                    PackageUtils.getAppContext().grantUriPermission(component.getPackageName(), data,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            // The flag is ORed in, so intents built outside getIntentForUri also keep their own
            // flags.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageUtils.getAppContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            ViewUtils.showToast(e.getMessage());
            return false;
        }
    }

    public static void sendEmail(Activity activity, String email, String subject, String content) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The address, subject and body are put into the mailto template exactly as given.
        intent.setData(Uri.parse(String.format(EMAIL_TEMPLATE, email, subject, content)));
        // Unlike openWithApp, this call has no catch, so an exception from startActivity reaches
        // the caller.
        activity.startActivity(intent);
    }

    /**
     * 通过 Google Play 跳转到 APP 所在的页面
     */
    public static void goToMarket() {
        goToMarket(PackageUtils.getPackageName());
    }

    /**
     * 通过 Google Play 跳转到 APP 所在的页面
     */
    public static void goToMarket(String packageName) {
        // Because the URI goes through openUrl, isPlayStoreUri is true and the Play Store app is
        // preferred when it is installed.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        openUrl(uri);
    }
}
