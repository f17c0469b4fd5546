/*
 * Keeps an hourly wall-clock alarm that broadcasts back to this receiver. When a broadcast finds
 * the stored last-wakeup time absent or at least an hour old, it records the current time and
 * posts an OnAppWakeupEvent ten seconds later. The time is kept in the "wakeup" preferences, so
 * the spacing carries across process restarts. register() arms the first alarm and each onReceive
 * re-arms it.
 */
package com.talrivel.video.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.PreferencesUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

import java.util.concurrent.TimeUnit;

public class AppWakeupReceiver extends BroadcastReceiver
{
	private static final String TAG = Log.getTag(AppWakeupReceiver.class);

	private static final SuspendValue<AppWakeupReceiver> instance = new SuspendValue<>(AppWakeupReceiver::new);

	private static final SuspendValue<PendingIntent> pendingIntent = new SuspendValue<>(() ->
	{
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(PackageUtils.getAppContext(), 0, new Intent(PackageUtils.getAppContext(), AppWakeupReceiver.class), flags);
	});

	private static final SuspendValue<SharedPreferences> prefs = new SuspendValue<>(() -> PreferencesUtils.getSharedPreferences("wakeup"));

	public static AppWakeupReceiver getInstance()
	{
		return instance.get();
	}

	public void register()
	{
		PackageUtils.getAppContext().registerReceiver(this, new IntentFilter());
		updateAlarmManager();
	}

	/**
	 * Returns the milliseconds until the next wakeup: if the last one was 20 minutes ago this
	 * gives 60 − 20 = 40 minutes. It drops to zero or below once an hour has passed, and it is 0
	 * when no time was ever stored.
	 */
	private static long getStartupInterval()
	{
		long last = getLastWakeup();
		return last > 0 ? getWakeupInterval() - (System.currentTimeMillis() - last) : 0;
	}

	private static long getLastWakeup()
	{
		return prefs.get().getLong("last_wakeup", 0);
	}

	private static long getWakeupInterval()
	{
		return TimeUnit.HOURS.toMillis(1);
	}

	private static void setLastWakeup()
	{
		PreferencesUtils.savePreference(prefs.get(),"last_wakeup", System.currentTimeMillis());
	}

	public static void sendWakeupEvent(long delay)
	{
		EventsController.sendEvent(new OnAppWakeupEvent(), delay);
	}

	private static void updateAlarmManager()
	{
		synchronized (AppWakeupReceiver.class)
		{
			AlarmManager alarmManager = PackageUtils.getAlarmManager();
			long time = System.currentTimeMillis() + getStartupInterval();

			// setAndAllowWhileIdle lets the alarm fire during Doze, and a time already in the past
			// (from a negative interval) makes the alarm due at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, time, getPendingIntent());
			else
				alarmManager.set(AlarmManager.RTC, time, getPendingIntent());
		}
	}

	public static PendingIntent getPendingIntent()
	{
		return pendingIntent.get();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "onReceive");
		Executor.runInBackgroundAsync(() ->
		{
			// Takes the same lock as updateAlarmManager, so two overlapping broadcasts cannot both
			// pass the interval check before one of them records its time.
			synchronized (AppWakeupReceiver.class)
			{
				if (getStartupInterval() <= 0)
				{
					setLastWakeup();
					sendWakeupEvent(10 * 1000);
				}
				updateAlarmManager();
			}
		});
	}
}
