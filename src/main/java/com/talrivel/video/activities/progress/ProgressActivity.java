/*
 * Screen that turns the current workspace into a final video and shows its progress. Starting runs
 * GeneratePreviewLoader when no transcode is active and the workspace is a draft. When loading
 * finishes, the loader callback registers NotificationProgressReceiver and starts either a fast
 * join or a full transcode. Transcode events reach updateTranscodeInfo only between onResume and
 * onPause, and they update the stage text, percentage and frame preview. Completion waits for the
 * mask animation, then opens the preview and closes the screen. While the screen is started the
 * system notification is hidden, and each finish releases and resets the transcoder through
 * onExit.
 */
package com.talrivel.video.activities.progress;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talrivel.video.R;
import com.talrivel.video.activities.WorkSpaceActivity;
import com.talrivel.video.activities.previewvideo.result.VideoPreviewActivity;
import com.talrivel.video.controllers.notifications.CreateVideoNotification;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.loaders.ContentLoader;
import com.talrivel.video.loaders.ContentLoaderCallback;
import com.talrivel.video.loaders.ContentLoaderInfo;
import com.talrivel.video.loaders.ContentLoaderManager;
import com.talrivel.video.loaders.GeneratePreviewLoader;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceEventManager;
import com.talrivel.video.transcoder.TranscodeController;
import com.talrivel.video.transcoder.TranscodeController.TranscodeStage;
import com.talrivel.video.utils.ConnectUtils;
import com.talrivel.video.utils.FlavorUtils;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ProgressUtils;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.ToolbarTitle;
import com.talrivel.video.views.logo.ShadowAniLogoView;
import com.utils.Log;
import com.utils.ObjectUtils;
import com.utils.PackageUtils;
import com.utils.UriUtils;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.IOException;

@EActivity(R.layout.activity_progress)
public class ProgressActivity extends WorkSpaceActivity {

    public static void open(@NonNull Context context) {
        ProgressActivity_.intent(context).start();
    }

    @ViewById
    protected ToolbarTitle toolbar;

    @ViewById
    protected AppCompatImageView framePreview;

    @ViewById
    protected ShadowAniLogoView frameMask;

    @ViewById
    protected TextView progressMode;

    @ViewById
    protected TextView progressHint;

    @ViewById
    protected AppCompatImageView progressDone;

    @ViewById
    protected FabImageView progressRetry;

    @ViewById
    protected TextView progressValue;

    /**
     * Set by onError and read by showProgress and hideProgress to choose between the retry button
     * and the done icon. It is cleared by onStarting and onComplete.
     */
    protected boolean wasError = false;

    /**
     * Starts at NONE, for which isProcessing is false. Afterwards it only moves forward through
     * onStageChanged, except that onStarting resets it to STARTING.
     */
    protected TranscodeStage transcodeStage = TranscodeStage.NONE;
    /**
     * Remembers the last frame loaded, so repeated progress events do not reload the same image.
     */
    protected Uri previewImageUri;
    private final IEventHolder transcodeEvent;

    {
        // The holder is bound to this activity instance; onResume resumes it and onPause pauses
        // it.
        transcodeEvent = EventsController.onReceiveEvent(this,
                TranscodeController.TranscodeEvent.class,
                (event, activity) -> updateTranscodeInfo(event.getStage(), event.getProgress()));
    }

    protected ContentLoaderCallback<WorkSpace, MediaPlayInfo> generateVideoLoader =
            new ContentLoaderCallback<WorkSpace, MediaPlayInfo>() {

                @Override
                public ContentLoader<WorkSpace, MediaPlayInfo> onCreateLoader(@NonNull ContentLoaderInfo<WorkSpace, MediaPlayInfo> info) {
                    return new GeneratePreviewLoader(info.getArgs());
                }

                @Override
                public void onLoadFinished(@NonNull ContentLoaderInfo<WorkSpace, MediaPlayInfo> info,
                                           @NonNull MediaPlayInfo mediaPlayInfo) {
                    // A transcode that is already active is left running and not started again.
                    // The notification receiver is registered first, so it gets events from the
                    // start of the job.
                    Executor.doWith(TranscodeController.getInstance(), transcodeController -> {
                        if (!transcodeController.isActive()) {
                            NotificationProgressReceiver.register();
                            final WorkSpace workSpace = info.getArgs();
                            if (ObjectUtils.isNotNull(workSpace)) {
                                // A fast join of the recorded segments is used when
                                // checkForFastJoin allows it and the build is not the Jam flavor;
                                // otherwise a full transcode runs.
                                if (!FlavorUtils.isJamApp() && TranscodeController.checkForFastJoin(workSpace.getVideoSegments())) {
                                    transcodeController.join(workSpace);
                                } else {
                                    transcodeController.transcode(workSpace);
                                }
                            }
                        } else {
                            Log.e(TAG, "FIXME: Transcoder is active");
                        }
                    });
                }

                @Override
                public void onError(ContentLoaderInfo<WorkSpace, MediaPlayInfo> info, Throwable e) {
                    // Only a failure that is not an IOException, while connected, shows the
                    // generic error; for example, an IOException while online still shows the
                    // no-connection message.
                    if (ConnectUtils.isConnected() && !(e instanceof IOException)) {
                        ViewUtils.showToast(R.string.create_video_error);
                    } else {
                        ViewUtils.showToast(R.string.no_connection);
                    }

                    ProgressActivity.this.onError();
                    // Marks the shared controller as ERROR, so later reads of its stage, as in
                    // onResume, see the failure.
                    TranscodeController.getInstance().setTranscodeStage(TranscodeStage.ERROR);
                }
            };

    /**
     * Sets the toolbar title to the workspace name, then shows the mask and starts creating the
     * video.
     */
    protected void onInitProgress() {
        setSupportActionBar(toolbar);
        ViewUtils.setMarginStart(toolbar.getTextView(), 0);
        Executor.doIfExists(getSupportActionBar(), actionBar -> {
            actionBar.setDisplayShowTitleEnabled(true);
            Executor.doIfExists(getWorkSpace(), workSpace -> actionBar.setTitle(workSpace.getName()));
        });

        frameMask.show();
        startCreateVideo();
    }

    protected void startCreateVideo() {
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            // Requiring an idle transcoder and a draft workspace keeps a return to this screen
            // from starting a second job.
            if (!TranscodeController.getInstance().isActive() && workSpace.isDraft()) {
                onStarting();
                ContentLoaderManager.startLoader(
                        getSupportLoaderManager(), GeneratePreviewLoader.LOADER_URI, getWorkSpace(), generateVideoLoader);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsController.resumeEvents(transcodeEvent);
        updateSystemNotification();
        // Replays the controller's current stage with progress 0, so the screen catches up on
        // events it missed while paused; a running stage shows 0% until the next event.
        Executor.doWith(TranscodeController.getInstance(), t -> updateTranscodeInfo(t.getTranscodeStage(), 0f));
    }

    @Override
    public void onBackPressed() {
        // While processing, Back asks for confirmation; the dialog's negative button finishes the
        // screen, which cancels the job through onExit.
        if (isProcessing()) {
            showProcessingConfirmDialog();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Every finish runs onExit, including the automatic one after the preview opens.
        onExit();
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        frameMask.onStart();
        // The notification is hidden while this screen is visible; onStop puts it back through
        // restoreSavedProgress.
        NotificationProgressReceiver.hideProgress();
    }

    @Override
    protected void onStop() {
        frameMask.onStop();
        NotificationProgressReceiver.restoreSavedProgress();
        super.onStop();
    }

    protected void onExit() {
        Executor.runInBackground(() -> {
            Executor.doWith(TranscodeController.getInstance(), transcodeController -> {
                // Only an active transcode counts as a canceled save, but the controller is always
                // released and reset.
                if (transcodeController.isActive()) {
                    WorkSpaceEventManager.onFlowSaveCanceled();
                }
                transcodeController.release();
                transcodeController.reset();
            });

            // After the reset the controller is no longer active, so this unregisters the receiver
            // and hides the notification on the UI thread.
            Executor.runInUIThread(ProgressActivity::updateSystemNotification);
        });
    }

    @Click
    protected void progressRetryClicked() {
        frameMask.show();
        startCreateVideo();
    }

    /**
     * Active transcodes keep the receiver registered; otherwise it is unregistered and any
     * progress notification is hidden.
     */
    static void updateSystemNotification() {
        if (TranscodeController.getInstance().isActive()) {
            NotificationProgressReceiver.register();
        } else {
            NotificationProgressReceiver.unregister();
            CreateVideoNotification.getInstance().hide();
        }
    }

    @Override
    protected void onPause() {
        // Runs before events are paused, so the notification receiver is registered while this
        // screen stops listening.
        updateSystemNotification();
        EventsController.pauseEvents(transcodeEvent);
        super.onPause();
    }

    /**
     * Passes the previous error state to showProgress, so the retry button is hidden after a
     * failed attempt, then clears it.
     */
    protected void onStarting() {
        transcodeStage = TranscodeStage.STARTING;
        showProgress(wasError);
        wasError = false;
    }

    protected void onError() {
        wasError = true;
        Executor.runInUIThreadAsync(this::hideProgress);
    }

    protected void checkProgressShown() {
        // Alpha 0 means hideProgress hid the counter, for example after an error, so the first new
        // progress event shows it again.
        if (progressValue.getAlpha() == 0) {
            showProgress(false);
        }
    }

    protected void onProgress(@NonNull TranscodeStage stage, float progress) {
        Executor.runInUIThreadAsync(() -> {
            checkProgressShown();

            int progressValueValue = ProgressUtils.getProgress(progress);
            ViewUtils.setText(progressValue, progressValueValue + "%");
            // Only during video transcoding, the progress value picks a media segment, and that
            // segment's preview image becomes the displayed frame.
            if (stage == TranscodeStage.TRANSCODE_VIDEO) {
                Executor.doIfExists(getWorkSpace(), workSpace -> Executor.doIfExists(workSpace.getMediaPlayInfo(), mediaPlayInfo ->
                        Executor.doIfExists(mediaPlayInfo.findSegment(progress), mediaSegment ->
                                Executor.doIfExists(mediaSegment.getPreviewImage(), previewImage ->
                                        updateImagePreview(Uri.fromFile(previewImage))))));
            }
        });
    }

    protected void onStageChanged(@NonNull TranscodeStage transcodeStage) {
        // Only a stage declared later in TranscodeStage replaces the current one; replaying the
        // same stage, as onResume does, changes no text.
        if (transcodeStage.ordinal() > this.transcodeStage.ordinal()) {
            this.transcodeStage = transcodeStage;
            ViewUtils.setText(progressMode, getProgressMode(transcodeStage));
            ViewUtils.setText(progressHint, getProgressHint(transcodeStage));
        }
    }

    /**
     * Only the five working stages count as processing; NONE, COMPLETE, ERROR and others let Back
     * close the screen directly.
     */
    protected boolean isProcessing() {
        switch (transcodeStage) {
            case STARTING:
            case PREPARE:
            case TRANSCODE_VIDEO:
            case TRANSCODE_AUDIO:
            case MERGE:
                return true;

            default:
                return false;
        }
    }

    private void showProcessingConfirmDialog() {
        // The negative button finishes the screen, while the positive button only dismisses the
        // dialog and keeps processing.
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_exit_saving_title)
                .content(R.string.dialog_confirm_exit_saving_text)
                .positiveText(R.string.dialog_confirm_exit_saving_positive)
                .negativeText(R.string.dialog_confirm_exit_saving_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onNegative((dialog, which) -> finish())
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    protected void onComplete() {
        // Nothing happens without a workspace. After the mask's hide animation the counter is
        // swapped for the done icon, and the preview opens 1500 ms later.
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            wasError = false;
            frameMask.hideOnStop(() -> {
                hideProgress();
                Executor.runInUIThreadAsync(this::openPreviewActivity, 1500);
            });
        });
    }

    protected void updateImagePreview(@NonNull Uri uri) {
        // The first call always loads, since previewImageUri starts null.
        if (!UriUtils.equals(previewImageUri, uri)) {
            previewImageUri = uri;
            Log.i(TAG, "Set preview uri: ", uri);
            GlideUtils.loadImage(framePreview, uri);
        }
    }

    /**
     * STARTING and PREPARE share one text; stages not listed get an empty string.
     */
    protected static String getProgressMode(@NonNull TranscodeStage stage) {
        switch (stage) {
            case STARTING:
            case PREPARE:
                return PackageUtils.getString(R.string.process_video_preparing);

            case TRANSCODE_VIDEO:
                return PackageUtils.getString(R.string.process_video_saving_video);

            case TRANSCODE_AUDIO:
                return PackageUtils.getString(R.string.process_video_saving_audio);

            case MERGE:
                return PackageUtils.getString(R.string.process_video_merge);

            case COMPLETE:
                return PackageUtils.getString(R.string.process_video_complete);

            case ERROR:
                return PackageUtils.getString(R.string.process_video_error);

            default:
                return "";
        }
    }

    protected static String getProgressHint(@NonNull TranscodeStage stage) {
        switch (stage) {
            case STARTING:
            case PREPARE:
            case TRANSCODE_VIDEO:
            case TRANSCODE_AUDIO:
            case MERGE:
                return PackageUtils.getString(R.string.process_video_hint_in_progress);

            case COMPLETE:
                return PackageUtils.getString(R.string.process_video_hint_done);

            case ERROR:
                return PackageUtils.getString(R.string.process_video_hint_error);

            default:
                return "";
        }
    }

    /**
     * The parameter shadows the field. With true, the retry button is hidden and the counter
     * shown; with false, the done icon and retry button are also hidden.
     */
    protected void showProgress(boolean wasError) {
        if (wasError) {
            progressRetry.hide();
            ViewUtils.setAlpha(progressValue, true);
        } else {
            ViewUtils.setAlpha(progressValue, true);
            ViewUtils.setAlpha(progressDone, false);
            ViewUtils.setVisible(progressRetry, false);
        }
    }

    /**
     * The done icon is shown only without an error, and the retry button only with one.
     */
    protected void hideProgress() {
        ViewUtils.setAlpha(progressValue, false);
        ViewUtils.setAlpha(progressDone, !wasError);
        ViewUtils.setVisible(progressRetry, false);
        if (wasError) {
            progressRetry.show();
        }
    }

    protected void openPreviewActivity() {
        Executor.runInUIThread(() -> {
            // The preview is opened only while this window has focus, but the screen always
            // finishes 500 ms later.
            if (hasWindowFocus()) {
                WorkSpaceEventManager.onFlowShare();
                VideoPreviewActivity.start(this);
            }

            // Close this screen shortly after, whether or not the preview was opened
            Executor.runInUIThreadAsync(this::finish, 500);
        });
    }

    /**
     * STARTING, STOPPED and other stages only pass through onStageChanged here; unlike the
     * notification receiver, STOPPED does not run onError.
     */
    private void updateTranscodeInfo(@NonNull TranscodeStage stage, float progress) {
        onStageChanged(stage);
        switch (stage) {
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
                onError();
                break;

        }
    }
}
