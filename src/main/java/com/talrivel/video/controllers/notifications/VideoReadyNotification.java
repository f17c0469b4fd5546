package com.talrivel.video.controllers.notifications;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.talrivel.video.R;
import com.utils.PackageUtils;
import com.utils.executor.SuspendValue;

/**
 * Tells that a film is made, with its picture and actions to view and share it.
 */
public class VideoReadyNotification extends BaseNotification {
    private static final int ID = 3;
    private static final SuspendValue<VideoReadyNotification> sInstance = new SuspendValue<>(VideoReadyNotification::new);

    public static VideoReadyNotification getInstance() {
        return sInstance.get();
    }

    private VideoReadyNotification() {
        super(ID, NotificationController.CHANNEL_VIDEO_READY);
        setSmallIcon(R.drawable.ic_jam_icon_play);
        setAutoCancel(true);
    }

    /**
     * Title and text of the finished film; the actions of an earlier film are dropped.
     */
    public void setComplete(int titleRes, int textRes) {
        setContentTitle(PackageUtils.getString(titleRes));
        setContentText(PackageUtils.getString(textRes));
        builder.clearActions();
    }

    /**
     * The film's picture, small and expanded; null shows none.
     */
    public void setThumbnail(Bitmap thumbnail) {
        setLargeIcon(thumbnail);
        setStyle(thumbnail != null ? new NotificationCompat.BigPictureStyle().bigPicture(thumbnail) : null);
    }
}
