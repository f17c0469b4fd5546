package com.talrivel.video.controllers.notifications;

import com.talrivel.video.R;
import com.utils.PackageUtils;
import com.utils.executor.SuspendValue;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows how far the making of a film has come while its progress screen is not in front. It may
 * show from start() until it is hidden for good.
 */
public class CreateVideoNotification extends BaseNotification {
    private static final int ID = 2;
    private static final SuspendValue<CreateVideoNotification> sInstance = new SuspendValue<>(CreateVideoNotification::new);
    private static final AtomicBoolean allowShow = new AtomicBoolean(false);

    public static CreateVideoNotification getInstance() {
        return sInstance.get();
    }

    private CreateVideoNotification() {
        super(ID, NotificationController.CHANNEL_VIDEO_PROGRESS);
        setSmallIcon(R.drawable.ic_jam_icon_play);
        builder.setOnlyAlertOnce(true);
    }

    /**
     * A film is being made: the notification may show.
     */
    public static void start() {
        allowShow.set(true);
    }

    public static boolean allowShow() {
        return allowShow.get();
    }

    /**
     * The stage as the title (a string resource, 0 for none) and the percentage done.
     */
    public void setProgress(int modeStringRes, int percent) {
        if (modeStringRes != 0) {
            setContentTitle(PackageUtils.getString(modeStringRes));
        }
        setContentText(percent + "%");
        builder.setProgress(100, percent, false);
    }

    /**
     * Hides the notification until the next film starts.
     */
    @Override
    public void hide() {
        hide(true);
    }

    /**
     * Hides the notification; unless stop, it may show again for the same film.
     */
    public void hide(boolean stop) {
        if (stop) {
            allowShow.set(false);
        }
        super.hide();
    }
}
