/*
 * Mirrors video transcoding progress into system notifications while ProgressActivity is not the
 * started activity. A static event holder forwards each TranscodeEvent to the single instance in
 * sInstance, and register and unregister resume and pause that delivery. Progress stages save the
 * latest stage and value, then post a throttled progress notification with a workspace thumbnail.
 * COMPLETE hides that notification and shows a video-ready one with view and share actions, while
 * ERROR and STOPPED clear the saved state and hide it. ProgressActivity calls hideProgress when it
 * starts and restoreSavedProgress when it stops, so the screen and the notification take turns
 * showing progress.
 */
package com.talrivel.video.activities.progress;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.talrivel.video.R;
import com.talrivel.video.activities.ActivityController;
import com.talrivel.video.activities.previewvideo.result.VideoPreviewController;
import com.talrivel.video.controllers.notifications.CreateVideoNotification;
import com.talrivel.video.controllers.notifications.NotificationController;
import com.talrivel.video.controllers.notifications.VideoReadyNotification;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.services.AppInstanceService;
import com.talrivel.video.transcoder.TranscodeController;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ImageUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.UriUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;
import com.utils.executor.SuspendValue;

public class NotificationProgressReceiver {

    /**
     * The event handler and restoreSavedProgress both reach the receiver through sInstance.get(),
     * so they share currentStage and currentProgress.
     */
    private static final SuspendValue<NotificationProgressReceiver> sInstance = new SuspendValue<>(NotificationProgressReceiver::new);
    /**
     * Thumbnails are requested at 512 by 512 pixels for both the progress and the ready
     * notification.
     */
    private static final int THUMBNAIL_SIZE = 512;
    private static final IEventHolder transcodeEvent;

    static {
        // The holder is created once when the class initializes; register and unregister only
        // toggle delivery, they never create a new subscription.
        transcodeEvent = EventsController.onReceiveEvent(NotificationProgressReceiver.class,
                TranscodeController.TranscodeEvent.class,
                event -> sInstance.get().updateTranscodeInfo(event.getStage(), event.getProgress()));
    }

    /**
     * A null value means there is no progress to restore.
     */
    @Nullable
    private TranscodeController.TranscodeStage currentStage;
    /**
     * Set to -1 when cleared, so the check restoreSavedProgress makes for a value of at least 0
     * fails after completion or an error.
     */
    private float currentProgress;

    public static void register() {
        transcodeEvent.resume();
    }

    public static void unregister() {
        transcodeEvent.pause();
    }

    /**
     * Stages not listed here, such as NONE, are ignored.
     */
    public void updateTranscodeInfo(@NonNull TranscodeController.TranscodeStage stage, float progress) {
        switch (stage) {
            case STARTING:
                CreateVideoNotification.start();
                break;

            case PREPARE:
            case TRANSCODE_VIDEO:
            case TRANSCODE_AUDIO:
            case MERGE:
                onProgress(stage, progress);
                break;

            case COMPLETE:
                onComplete();
                break;

            case ERROR:
            case STOPPED:
                onError();
                break;

        }
    }

    /**
     * Clearing first means a later restoreSavedProgress will not bring back the notification for a
     * job that failed or was stopped.
     */
    private void onError() {
        clearSavedProgress();
        CreateVideoNotification notification = CreateVideoNotification.getInstance();
        notification.hide();
    }

    /**
     * The saved progress is cleared before anything else so a stop of ProgressActivity cannot
     * replay it. The ready notification is built only after Glide delivers the thumbnail, and only
     * if a current workspace exists.
     */
    private void onComplete() {
        clearSavedProgress();
        CreateVideoNotification.getInstance().hide();

        Executor.runInUIThreadAsync(() -> Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(),
                workSpace -> GlideUtils.loadImage(workSpace.getThumbnailUri(), THUMBNAIL_SIZE, THUMBNAIL_SIZE,
                        drawable -> showNotification(PackageUtils.getAppContext(), workSpace, ImageUtils.drawableToBitmap(drawable)))
        ));
    }

    /**
     * Runs only when the workspace has a video file, and builds the notification off the UI
     * thread. The bitmap may be null.
     */
    private void showNotification(@NonNull Context context, @NonNull WorkSpace workSpace, @Nullable Bitmap bitmap) {
        Executor.doIfExistsInBackground(workSpace.getVideoFile(),
                video -> {

                    VideoReadyNotification videoReadyNotification = VideoReadyNotification.getInstance();
                    Uri uri = Uri.fromFile(workSpace.getWsFile())
                            .buildUpon()
                            .appendQueryParameter("action", "view")
                            .build();
                    // FLAG_IMMUTABLE exists only from API 23. These intents are never filled in
                    // later, unlike the chooser's broadcast intent.
                    int notificationFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent viewIntent = NotificationController.getNotificationIntent(uri, notificationFlags);
                    // Building the share chooser grants read access on the video URI at once,
                    // before the user ever taps Share.
                    Intent shareIntent = VideoPreviewController.getIntentForShareVideo(context, video);
                    PendingIntent shareIntent2 = NotificationController.getNotificationIntent(shareIntent, notificationFlags);
                    videoReadyNotification.setContentIntent(viewIntent);
                    videoReadyNotification.setComplete(R.string.video_is_ready, R.string.video_is_ready_description);
                    videoReadyNotification.setThumbnail(bitmap);
                    videoReadyNotification.setOngoing(false);
                    // Icon id 0 gives both actions no icon.
                    videoReadyNotification.addAction(new NotificationCompat.Action(0, PackageUtils.getString(R.string.action_view), viewIntent));
                    videoReadyNotification.addAction(new NotificationCompat.Action(0, PackageUtils.getString(R.string.action_share), shareIntent2));
                    videoReadyNotification.show();
                }
        );
    }

    /**
     * Progress is saved before the early return, so a stop of ProgressActivity can still replay
     * the latest stage through restoreSavedProgress.
     */
    private void onProgress(@NonNull TranscodeController.TranscodeStage stage, float progress) {
        saveProgress(stage, progress);

        // While ProgressActivity is the started activity, it shows progress itself and no
        // notification is posted.
        if (ActivityController.getStartedActivity() instanceof ProgressActivity) {
            // Do nothing
            return;
        }

        // Nothing is posted when there is no current workspace. Repeated updates go through
        // runInUIThreadThrottle under one tag with 3000, so frequent events are not each turned
        // into a thumbnail load.
        Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(),
                workSpace -> Executor.runInUIThreadThrottle(
                        () -> GlideUtils.loadImage(workSpace.getThumbnailUri(), THUMBNAIL_SIZE, THUMBNAIL_SIZE,
                                drawable -> {
                                    // Uses the stage and progress captured when this update was
                                    // scheduled.
                                    showProgress(workSpace, stage, progress, ImageUtils.drawableToBitmap(drawable));
                                }), Log.getTag(this, "updateProgress"), 3000));
    }

    private void saveProgress(@NonNull TranscodeController.TranscodeStage currentStage, float currentProgress) {
        this.currentStage = currentStage;
        this.currentProgress = currentProgress;
    }

    /**
     * Called on completion, error and stop, so restoreSavedProgress has nothing left to replay.
     */
    private void clearSavedProgress() {
        this.currentStage = null;
        this.currentProgress = -1.0f;
    }

    /**
     * ProgressActivity calls this in onStart, so the notification does not repeat the progress
     * shown on screen.
     */
    public static void hideProgress() {
        CreateVideoNotification notification = CreateVideoNotification.getInstance();
        notification.hide(false); // Hide notification
    }

    /**
     * ProgressActivity calls this in onStop. The replay goes through onProgress, which checks
     * again whether ProgressActivity is still the started activity.
     */
    public static void restoreSavedProgress() {
        final NotificationProgressReceiver receiver = sInstance.get();
        if (receiver.currentStage != null && receiver.currentProgress >= 0.0f) {
            receiver.onProgress(receiver.currentStage, receiver.currentProgress);
        }
    }

    /**
     * Stages without their own text use mode 0. The float progress is scaled and cut to an int, so
     * 0.427 becomes 42.
     */
    private void showProgress(@NonNull WorkSpace workSpace, @NonNull TranscodeController.TranscodeStage stage, float progress, @Nullable Bitmap bitmap) {
        Executor.runInBackground(() -> {
            int mode;
            switch (stage) {
                case PREPARE:
                    mode = R.string.preparing_audio;
                    break;

                case TRANSCODE_VIDEO:
                    mode = R.string.processing_your_video;
                    break;

                case TRANSCODE_AUDIO:
                    mode = R.string.processing_your_audio;
                    break;

                case MERGE:
                    mode = R.string.create_final_video;
                    break;

                default:
                    mode = 0;
                    break;
            }

            CreateVideoNotification notification = CreateVideoNotification.getInstance();
            int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            // Tapping the notification opens the workspace file URI with param=progress added.
            notification.setContentIntent(
                    NotificationController.getNotificationIntent(
                            UriUtils.addQueryUri(Uri.fromFile(workSpace.getWsFile()), "param", "progress"), flags));
            notification.setProgress(mode, (int) (progress * 100));
            notification.setOngoing(true);
            notification.setLargeIcon(bitmap);
            // The notification is shown only when CreateVideoNotification allows it. The exit
            // listener hides it when the app instance exits.
            if (CreateVideoNotification.allowShow()) {
                notification.show();
                AppInstanceService.setExitListener(notification::hide);
            }
        });
    }

}
