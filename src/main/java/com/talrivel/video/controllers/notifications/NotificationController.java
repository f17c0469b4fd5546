/*
 * Holds the three channel ids the notifications use and builds the activity PendingIntents that
 * tapping a notification opens. BaseNotification.show() calls createChannel() before posting, so
 * each channel is created the first time a notification on it is shown. The channel's name and
 * importance are chosen from its id.
 */
package com.talrivel.video.controllers.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.talrivel.video.R;
import com.utils.PackageUtils;

/**
 * The app's notification channels and the intents its notifications open.
 */
public class NotificationController {
    static final String CHANNEL_SUGGESTIONS = "suggestions";
    static final String CHANNEL_VIDEO_PROGRESS = "video_progress";
    static final String CHANNEL_VIDEO_READY = "video_ready";

    /**
     * Opens the app on the uri: the launch screen hands it on to the home screen.
     */
    public static PendingIntent getNotificationIntent(Uri uri, int flags) {
        // The app's launch intent is turned into a VIEW of the uri and given NEW_TASK, because it
        // is started from a notification and not from an activity.
        Intent intent = PackageUtils.getOpenAppIntent()
                .setAction(Intent.ACTION_VIEW)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every intent uses request code 0, so intents that differ only in extras share one
        // PendingIntent, and the flags decide whether it is updated or reused.
        return PendingIntent.getActivity(PackageUtils.getAppContext(), 0, intent, flags);
    }

    public static PendingIntent getNotificationIntent(Intent intent, int flags) {
        // addFlags changes the caller's own Intent object before it is wrapped.
        return PendingIntent.getActivity(PackageUtils.getAppContext(), 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
    }

    /**
     * Creates the channel if it is not there yet; channels exist from Android 8.
     */
    static void createChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) PackageUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is built only when the system does not have it yet, so the work is done
            // once per channel.
            if (manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel;
                switch (channelId) {
                    case CHANNEL_VIDEO_PROGRESS:
                        // Progress updates go to a low-importance channel, so they make no sound.
                        channel = new NotificationChannel(channelId, PackageUtils.getString(R.string.notification_channel_video_progress),
                                NotificationManager.IMPORTANCE_LOW);
                        break;
                    case CHANNEL_VIDEO_READY:
                        channel = new NotificationChannel(channelId, PackageUtils.getString(R.string.notification_channel_video_ready),
                                NotificationManager.IMPORTANCE_DEFAULT);
                        break;
                    // The suggestions channel and any unknown id end up here, with the suggestions
                    // name and default importance.
                    default:
                        channel = new NotificationChannel(channelId, PackageUtils.getString(R.string.notification_channel_suggestions),
                                NotificationManager.IMPORTANCE_DEFAULT);
                        break;
                }
                manager.createNotificationChannel(channel);
            }
        }
    }
}
