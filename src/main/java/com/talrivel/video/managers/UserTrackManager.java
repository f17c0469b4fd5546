/*
 * Sends an ActiveUserEvent at most once per calendar day, as judged by DateUtils.isSameDay, and
 * keeps the last send time in the "active_user" preferences.
 */
package com.talrivel.video.managers;

import android.content.SharedPreferences;

import com.utils.DateUtils;
import com.utils.Log;
import com.utils.PreferencesUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;
import com.utils.executor.SuspendValue;

public class UserTrackManager {

	private static final String TAG = Log.getTag(UserTrackManager.class);

	private static final SuspendValue<SharedPreferences> prefs = new SuspendValue<>(() -> PreferencesUtils.getSharedPreferences("active_user"));

	private static final SuspendValue<UserTrackManager> sUserTrackManager = new SuspendValue<>(UserTrackManager::new);

	public static UserTrackManager getInstance() {
		return sUserTrackManager.get();
	}


	private UserTrackManager() {}


	public void handlingActiveUser() {
		// Runs in the background 5000 ms after the call. A stored 0, the default when nothing was
		// saved, falls on a different day than now, so the first call sends the event.
		Executor.runInBackgroundAsync(() -> {
			long currLong = System.currentTimeMillis();
			if (!DateUtils.isSameDay(lastSendEventActiveUser(), currLong)) {
				// The time is saved before the event is sent, so a later call on the same day is
				// skipped.
				lastSendEventActiveUser(currLong);
				EventsController.sendEvent(new ActiveUserEvent());
			} else {
				Log.i(TAG, "Skip send: the same day.");
			}

		}, 5000);
	}

	/**
	 * Сохраняет время последней отправки события об активном пользователе
	 */
	private static void lastSendEventActiveUser(long lastTime) {
		SharedPreferences p = prefs.get();
		PreferencesUtils.savePreference(p, "last_send_event_active_user", lastTime);
	}

	/**
	 * Время последней отправки события об активном пользователе
	 */
	private static long lastSendEventActiveUser() {
		SharedPreferences p = prefs.get();
		return p.getLong("last_send_event_active_user", 0L);
	}

	public static class ActiveUserEvent implements IBroadcastEvent {}
}
