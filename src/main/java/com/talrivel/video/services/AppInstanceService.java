package com.talrivel.video.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.utils.Log;

/**
 * Runs while the app's task is alive, to learn when the user removes it from the recent apps: then
 * the exit listener runs (for example to take down a notification that only makes sense while the
 * app runs) and the service stops.
 */
public class AppInstanceService extends Service {
    private static final String TAG = Log.getTag(AppInstanceService.class);

    private static volatile Runnable exitListener;

    public static void setExitListener(Runnable listener) {
        exitListener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        Runnable listener = exitListener;
        exitListener = null;
        if (listener != null) {
            listener.run();
        }
        stopSelf();
    }
}
