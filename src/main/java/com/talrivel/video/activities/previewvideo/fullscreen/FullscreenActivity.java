/*
 * Runs a video preview full screen, with controls that fade out during playback and come back when
 * the player area is tapped. Playback state arrives as a PlayerState in the launch intent, is
 * applied when the player is ready, and the current state goes back to the caller as the activity
 * result on back press. One Handler and one cached hideRunnable are shared by hideControls and
 * showControls, so a show cancels any pending hide. The isClosing flag, set on back press, lets a
 * delayed hide skip its animations while the video is paused.
 */
package com.talrivel.video.activities.previewvideo.fullscreen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;
import com.talrivel.video.activities.previewvideo.BaseVideoPreviewActivity;
import com.talrivel.video.controllers.PlayerController;
import com.utils.IdUtils;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.executor.Executor;

import java.util.concurrent.atomic.AtomicBoolean;

public class FullscreenActivity extends BaseVideoPreviewActivity {
    /**
     * The three times below are in milliseconds: the first hide after play starts, the re-hide
     * after controls are revealed, and each fade or slide.
     */
    private final long PROGRESS_HIDE_DELAY = 2000;
    private final long PROGRESS_HIDE_AGAIN_DELAY = 3000;
    private final long PROGRESS_HIDE_DURATION = 400;

    protected PlayerState playerState;

    protected AppBarLayout appBar;
    protected View progressLayout;

    protected final Handler handler = new Handler();
    protected Runnable hideRunnable;
    protected final AtomicBoolean isClosing = new AtomicBoolean(false);

    @Override
    protected void updateControls(boolean showPlay) {
        super.updateControls(showPlay);
        // The play button is shown here, so a hide is scheduled with the shorter delay; otherwise
        // controls appear at once.
        if (showPlay) {
            hideControls(PROGRESS_HIDE_DELAY);
        } else {
            showControls();
        }
    }

    @Override
    protected void onInitPlayerFinished(PlayerController playerController) {
        // Runs only when both the workspace and its video file exist. The saved state is applied
        // before prepare, and its isPlaying decides whether playback starts right away.
        Executor.doIfExists(getWorkSpace(), workspace -> Executor.doIfExists(workspace.getVideoFile(), videoFile -> {
            playerState.apply(this);
            playerController.prepare(Uri.fromFile(videoFile), playerState.isPlaying);
        }));
    }

    @Override
    protected void showPlayButton(boolean show) {
        if (show) {
            // At the end of the video the play button is shown as replay instead.
            showPlayAsReplay(exoWrapper.isAtEnd());
        }
        ViewUtils.setVisible(actionButtonPlay, show && !exoWrapper.isPlaying());
        updateReplayButtonVisibility(currentTimeMs);
        ViewUtils.setVisible(viewPlaying, !show);
    }

    protected void hideControls(long delay) {
        // The runnable is built once and reused until showControls clears it, so removeCallbacks
        // can find it by identity.
        if (hideRunnable == null) {
            hideRunnable = () -> {
                // Hiding is skipped only when the screen is closing and the video is paused.
                if (!(isClosing.get() && !exoWrapper.isPlaying())) {
                    ViewUtils.fade(actionButtonMute).withDuration(PROGRESS_HIDE_DURATION).noGone().hide();
                    ViewUtils.fade(progressLayout).withDuration(PROGRESS_HIDE_DURATION).noGone().hide();
                    AnimateUtils.translateFromTop(appBar, false, PROGRESS_HIDE_DURATION);
                }
            };
        }
        handler.postDelayed(hideRunnable, delay);
    }

    protected void showControls() {
        // Clearing the pending hide first stops a scheduled fade from undoing this show.
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        if (exoWrapper.isPlaying()) {
            ViewUtils.fade(actionButtonMute).withDuration(PROGRESS_HIDE_DURATION).show();
            ViewUtils.fade(progressLayout).withDuration(PROGRESS_HIDE_DURATION).show();
            AnimateUtils.translateFromTop(appBar, true, PROGRESS_HIDE_DURATION);
            // While playing, controls stay up for 3000 ms, then fade over 400 ms.
            hideControls(PROGRESS_HIDE_AGAIN_DELAY);
        } else {
            // When paused, the controls appear almost at once and no hide is scheduled, so they
            // stay visible.
            AnimateUtils.translateFromTop(appBar, true, 1);
            ViewUtils.setVisible(actionButtonMute, true);
            ViewUtils.setVisible(progressLayout, true);
        }
    }

    @Override
    protected void layoutPlayerClicked() {
        // A tap while playing with controls hidden only reveals them; any other tap falls back to
        // the base behavior.
        if (exoWrapper.isPlaying() && !ViewUtils.isVisible(progressLayout)) {
            showControls();
        } else {
            super.layoutPlayerClicked();
        }
    }

    protected void actionButtonMuteClicked() {
        // If there is no controller the result is false, so the button shows as not muted.
        boolean isMuted = Executor.getIfExists(playerController, PlayerController::toggleMute, false);
        actionButtonMute.setSelected(isMuted);
    }

    protected void actionButtonReplayClicked() {
        currentTimeMs = 0;
        restartPreview();
    }

    @Override
    public void onBackPressed() {
        // Set before the base handler finishes, so a delayed hide firing during close sees it.
        isClosing.set(true);
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_RESULT", getCurrentPlayerState()));
        super.onBackPressed();
    }

    public static void start(Activity activity, PlayerState playerState) {
        FullscreenActivity_.intent(activity)
                .playerState(playerState).startForResult(IdUtils.REQUEST_CODE_FULLSCREEN);
    }
}
