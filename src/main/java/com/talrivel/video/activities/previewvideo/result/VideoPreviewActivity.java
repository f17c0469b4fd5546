/*
 * Gets the film from the workspace on each use through getVideoFile, so each action that needs the
 * file does nothing while there is no workspace or no file. Once the player is ready, the file is
 * prepared and playback restarts half a second later on the UI thread. Both share actions report
 * onFlowShare before they launch, and only the direct path also reports onFlowShared, because that
 * path has no chooser pick. The fullscreen trip reads the player state, stops this preview and
 * applies the returned state in onActivityResult.
 */
package com.talrivel.video.activities.previewvideo.result;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.talrivel.video.R;
import com.talrivel.video.activities.previewvideo.BaseVideoPreviewActivity;
import com.talrivel.video.activities.previewvideo.fullscreen.FullscreenActivity;
import com.talrivel.video.controllers.PlayerController;
import com.talrivel.video.db.entyties.HistoryInfo;
import com.talrivel.video.managers.HistoryManager;
import com.talrivel.video.project.WorkSpaceEventManager;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.ShareButton;
import com.talrivel.video.views.ShareButton_;
import com.utils.IdUtils;
import com.utils.Log;
import com.utils.executor.Executor;

import java.io.File;

/**
 * Result screen: plays the exported film of the current workspace and shares it, through the
 * system chooser or straight into one of the last-used social apps. The fullscreen button opens
 * FullscreenActivity, which returns where it left the film.
 */
public class VideoPreviewActivity extends BaseVideoPreviewActivity {

    /**
     * Bound from the layout by VideoPreviewActivity_.onViewChanged; each stays null when its id is
     * absent, which is why onInitViews checks shareButtons.
     */
    protected View actionButtonFullscreen;
    protected FabImageView btnShare;
    protected LinearLayout shareButtons;

    public static void start(@NonNull Activity activity) {
        // Starts the concrete VideoPreviewActivity_ with no extras, so key keeps its default.
        VideoPreviewActivity_.intent(activity).start();
    }

    @Override
    protected void updateActionBarTitle(@NonNull ActionBar actionBar) {
        actionBar.setTitle(R.string.video_preview_title);
    }

    @Override
    protected void onInitViews() {
        if (shareButtons != null) {
            // Cleared first so a second call does not add the buttons twice. A width of 0 with
            // weight 1 splits the row evenly: three buttons take a third each.
            shareButtons.removeAllViews();
            for (HistoryInfo info : HistoryManager.getLastUsedSocialButtons()) {
                ShareButton button = ShareButton_.build(this);
                button.bind(info);
                button.setOnClickListener(view -> shareTo(button));
                shareButtons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
    }

    @Override
    protected void onInitPlayerFinished(@NonNull PlayerController playerController) {
        Executor.doIfExists(getVideoFile(), file -> {
            playerController.prepare(Uri.fromFile(file), false);
            hidePlayButton();
            // The restart is posted 500 ms after preparing, on the UI thread, rather than run at
            // once.
            Executor.runInUIThreadAsync(this::restartPreview, 500);
        });
    }

    @Nullable
    protected File getVideoFile() {
        return Executor.getIfExists(getWorkSpace(), workSpace -> workSpace.getVideoFile());
    }

    protected void actionButtonFullscreenClicked() {
        // Read before stopPreview so it holds the position and playing flag as they were, not the
        // stopped state.
        PlayerState playerState = getCurrentPlayerState();
        // The film goes on in the fullscreen player, so it stops here.
        stopPreview(false, true);
        FullscreenActivity.start(this, playerState);
    }

    protected void actionButtonMuteClicked() {
        // Without a controller the result defaults to false, so the button shows as not muted.
        boolean isMuted = Executor.getIfExists(playerController, PlayerController::toggleMute, false);
        actionButtonMute.setSelected(isMuted);
    }

    protected void actionButtonReplayClicked() {
        // Zeroing the time before restartPreview makes playback begin at the start.
        currentTimeMs = 0;
        restartPreview();
    }

    protected void btnShareClicked() {
        Executor.doIfExists(getVideoFile(), file -> {
            WorkSpaceEventManager.onFlowShare();
            startActivity(VideoPreviewController.getIntentForShareVideo(this, file));
        });
    }

    /**
     * Shares into the button's app. Without the app on the device the chooser opens instead.
     */
    protected void shareTo(@NonNull ShareButton button) {
        Executor.doIfExists(getVideoFile(), file -> {
            WorkSpaceEventManager.onFlowShare();
            Intent chooser = VideoPreviewController.getIntentForShareVideo(this, file);
            // The chooser wraps the plain send intent under EXTRA_INTENT. A copy of it with a
            // package set goes straight to one app and leaves the chooser's own intent unchanged
            // for the fallback.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            String appPackage = button.getAppPackage();
            if (send != null && appPackage != null) {
                try {
                    startActivity(new Intent(send).setPackage(appPackage));
                    WorkSpaceEventManager.onFlowShared();
                    // Reported at once because this path has no chooser pick; the return skips the
                    // fallback below.
                    return;
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No ", appPackage, " to share with");
                }
            }
            // Reached when there is no inner intent, when there is no package, or when no activity
            // in that package handles the send.
            startActivity(chooser);
        });
    }

    /**
     * Back from fullscreen (request 12): the film continues where, and as, it was left there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the preview stopped, as the fullscreen button left
        // it.
        if (requestCode == IdUtils.REQUEST_CODE_FULLSCREEN && resultCode == RESULT_OK && data != null) {
            Executor.doIfExists((PlayerState) data.getSerializableExtra("EXTRA_RESULT"), state -> {
                state.apply(this);
                if (state.isPlaying) {
                    restartPreview();
                }
            });
        }
    }
}
