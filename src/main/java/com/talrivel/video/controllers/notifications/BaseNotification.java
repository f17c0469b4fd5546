/*
 * Gives each of the app's notifications one NotificationCompat builder bound to a fixed id and a
 * channel id. Callers and subclasses fill the builder through the setters, then show() makes sure
 * the channel exists and posts under that id, so a later show() replaces the earlier notification
 * and hide() removes it. The builder lives as long as the object, so settings carry over to the
 * next show() unless they are set again.
 */
package com.talrivel.video.controllers.notifications;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.utils.PackageUtils;

/**
 * One of the app's notifications, with its own id and channel. It is built up with the setters and
 * posted with show(); showing it again replaces it.
 */
public abstract class BaseNotification {
    private final int id;
    private final String channelId;
    /**
     * Protected so that subclasses can set builder options that have no setter here, such as
     * progress or alerting only once.
     */
    protected final NotificationCompat.Builder builder;

    protected BaseNotification(int id, String channelId) {
        this.id = id;
        this.channelId = channelId;
        this.builder = new NotificationCompat.Builder(PackageUtils.getAppContext(), channelId);
    }

    public void setSmallIcon(int iconResId) {
        builder.setSmallIcon(iconResId);
    }

    public void setContentTitle(CharSequence title) {
        builder.setContentTitle(title);
    }

    public void setContentText(CharSequence text) {
        builder.setContentText(text);
    }

    public void setContentIntent(PendingIntent intent) {
        builder.setContentIntent(intent);
    }

    public void setAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
    }

    public void setLargeIcon(Bitmap icon) {
        builder.setLargeIcon(icon);
    }

    public void setStyle(NotificationCompat.Style style) {
        builder.setStyle(style);
    }

    public void setOngoing(boolean ongoing) {
        builder.setOngoing(ongoing);
    }

    public void addAction(NotificationCompat.Action action) {
        builder.addAction(action);
    }

    public void show() {
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is created first.
        NotificationController.createChannel(channelId);
        // build() makes a new Notification from the builder's current state on every call.
        NotificationManagerCompat.from(PackageUtils.getAppContext()).notify(id, builder.build());
    }

    public void hide() {
        NotificationManagerCompat.from(PackageUtils.getAppContext()).cancel(id);
    }
}
