/*
 * Sends named analytics events with parameters to Firebase Analytics through one shared instance.
 * Its tracker comes from FirebaseManager, and the supplier turns collection on before returning
 * it.
 */
package com.talrivel.video.managers;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrivel.video.consts.FA;
import com.talrivel.video.data.managers.FirebaseManager;
import com.utils.Log;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

public class AnalyticsManager {

	private static final String TAG = Log.getTag(AnalyticsManager.class);
	private static SuspendValue<AnalyticsManager> sInstance = new SuspendValue<>(AnalyticsManager::new);

	private final SuspendValue<FirebaseAnalytics> faAnalytics = new SuspendValue<>(() -> {
		FirebaseAnalytics analytics = FirebaseManager.getFirebaseAnalytics();
		analytics.setAnalyticsCollectionEnabled(true);
		return analytics;
	});

	public static AnalyticsManager getInstance() {
		return sInstance.get();
	}

	private FirebaseAnalytics getFaTracker() {
		return faAnalytics.get();
	}

	public static void sendFa(String event, @NonNull FA.Param... params) {
		getInstance().sendFaEvent(event, params);
	}

	private void sendFaEvent(String event, @NonNull FA.Param... params) {
		// The bundle is built on the caller's thread; only the logEvent call runs in the
		// background, and any exception it throws is logged instead of reaching the caller.
		Bundle bundle = FA.createFor(params);
		Log.d(TAG, "Params created=[", bundle, "]");
		Executor.runInBackgroundAsync(() -> {
			try {
				getFaTracker().logEvent(event, bundle);
				Log.d(TAG, "Params sent=[", bundle, "]");
			} catch (Exception e) {
				Log.e(TAG, e);
			}
		});
	}
}
