package com.talrivel.video.servicemanager;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.utils.Log;

/**
 * Starts the app's services: a CompatService as queued job work, any other service directly.
 */
public class ServiceManager {
    private static final String TAG = Log.getTag(ServiceManager.class);

    public static void runService(Context context, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        if (CompatService.class.isAssignableFrom(serviceClass)) {
            JobIntentService.enqueueWork(context, serviceClass, getJobId(serviceClass), intent);
        } else {
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                // Since Android 8 a service cannot be started while the app is in the background
                Log.w(TAG, "Service not started: ", serviceClass.getName(), " ", e);
            }
        }
    }

    /**
     * One job id per service class, the same on every start.
     */
    private static int getJobId(Class<?> serviceClass) {
        return serviceClass.getName().hashCode();
    }
}
