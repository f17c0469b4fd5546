package com.talrivel.video.activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.utils.ActivityLifecycleCallbacks;

import java.lang.ref.WeakReference;

/**
 * Keeps track of the app's screens: the last one created or resumed (that is not destroyed), the
 * one started and the one in front. Each is null when there is none.
 */
public class ActivityController extends ActivityLifecycleCallbacks {
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static WeakReference<Activity> startedActivity = new WeakReference<>(null);
    private static WeakReference<Activity> visibleActivity = new WeakReference<>(null);

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityController());
    }

    public static Activity getLastActivity() {
        return lastActivity.get();
    }

    public static Activity getStartedActivity() {
        return startedActivity.get();
    }

    /**
     * The screen in front of the user, or null while the app shows none.
     */
    public static Activity getVisibleActivity() {
        return visibleActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        lastActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lastActivity = new WeakReference<>(activity);
        visibleActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (visibleActivity.get() == activity) {
            visibleActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivity.get() == activity) {
            startedActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (lastActivity.get() == activity) {
            lastActivity = new WeakReference<>(null);
        }
    }
}
