package com.talrivel.video.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talrivel.video.servicemanager.CompatService;
import com.talrivel.video.servicemanager.ServiceManager;
import com.utils.Log;
import com.utils.PackageUtils;

/**
 * Receives the app's alarms and starts the service each alarm names.
 */
public class WakeupReceiver extends BroadcastReceiver {
    private static final String TAG = Log.getTag(WakeupReceiver.class);

    /**
     * The broadcast for an alarm that starts the service. The service's class name is the intent's
     * action, so each service has its own PendingIntent and re-arming replaces the earlier one.
     */
    public static PendingIntent getWakeupIntent(Class<? extends CompatService> serviceClass) {
        Context context = PackageUtils.getAppContext();
        Intent intent = new Intent(context, WakeupReceiver.class).setAction(serviceClass.getName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: ", intent.getAction());
        try {
            ServiceManager.runService(context, Class.forName(intent.getAction()));
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Unknown service: ", intent.getAction());
        }
    }
}
