/*
 * Base activity for video preview screens that wires a toolbar, a seek bar, play/replay buttons
 * and an optional shared-element enter transition around a lazily created PlayerController. A
 * subclass assigns the views and calls onInitBaseVideoPreview, which installs listeners, calls
 * onInitViews, then makeTransition; makeTransition runs onInitPlayer either at once or when the
 * enter transition ends. Play/pause events from the ExoControlsWrapper go to updateControls, which
 * starts or stops the progress timer and toggles the action buttons. The lifecycle callbacks share
 * playAfterResume and currentTimeMs to pause and resume playback across onPause/onStop and
 * onStart/onResume, and PlayerState snapshots and reapplies mute, position and progress.
 */
package com.talrivel.video.activities.previewvideo;

import android.graphics.drawable.Drawable;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.exoplayer2.ui.PlayerView;
import com.talrivel.video.R;
import com.talrivel.video.activities.WorkSpaceActivity;
import com.talrivel.video.activities.previewvideo.result.UserSeekBarChangeListener;
import com.talrivel.video.controllers.PlayerController;
import com.talrivel.video.controllers.PlayerProgressTimer;
import com.talrivel.video.utils.ImageUtils;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.ImageFileView;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.ToolbarTitle;
import com.talrivel.video.views.exo.ExoControlsWrapper;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.animations.TransitionAdapter;
import com.utils.executor.Executor;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the aspect-ratio listener so the controller registered in onInitPlayer can resize
 * layoutPlayer through onAspectRatioChanged.
 */
public abstract class BaseVideoPreviewActivity extends WorkSpaceActivity implements PlayerController.IAspectRatioListener {
    protected View actionButtonMute;
    protected ImageView actionButtonPlay;
    protected ImageView actionButtonReplay;
    protected ExoControlsWrapper exoWrapper;
    /**
     * Key under which the transition drawable is looked up in ObjectsHolder; makeTransition reads
     * it with getAndRemove, so the entry is taken out on that read.
     */
    protected long key;
    /**
     * Set by closeWithTransition and never cleared in this class; showPlayButton reads it to keep
     * the play button hidden while the activity closes.
     */
    protected AtomicBoolean isClosing = new AtomicBoolean(false);
    /**
     * Holds the latest requested control visibility, so the throttled runnable in updateControls
     * reads the newest value at run time rather than the value it captured.
     */
    protected AtomicBoolean playerShowControls = new AtomicBoolean(false);
    protected TransitionAdapter transitionAdapter;
    protected PlayerBgView playerBgView;
    protected PlayerView playerView;
    protected View layoutPlayer;
    protected PlayerController playerController;
    protected ImageView thumbnail;
    protected ToolbarTitle toolbar;
    protected PlayerProgressTimer playerProgressTimer;
    protected RelativeLayout progressLayout;
    protected SeekBar progress;
    protected TextView progressMax;
    protected TextView progressCurrent;
    /**
     * The value -1 marks these times as unset; updateProgressByScroll only writes a label when its
     * value is above -1.
     */
    protected long scrolledVideoStartMs = -1;
    protected long scrolledVideoEndMs = -1;
    /**
     * Position that restartPreview passes to exoWrapper.play; it is refreshed on pause, on stop of
     * the preview, on user seek and by PlayerState.apply.
     */
    protected long currentTimeMs = -1;
    protected boolean playAfterScroll = false;
    protected View viewPlaying;
    /**
     * Set when pausing found the player playing; whichever of onStart or onResume runs first
     * consumes and clears it.
     */
    protected boolean playAfterResume = false;
    /**
     * Non-null only when the transition path in makeTransition was taken; closeWithTransition and
     * checkThumbnailHidden use it to decide whether the thumbnail is involved.
     */
    protected Drawable transitionDrawable;

    /**
     * exoWrapper is dereferenced without a null check, so it must be assigned before this runs;
     * toolbar and progress are optional.
     */
    protected void onInitBaseVideoPreview() {

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
            Executor.doIfExists(getSupportActionBar(), actionBar -> {
                actionBar.setDisplayShowTitleEnabled(true);
                updateActionBarTitle(actionBar);
            });
        }

        // The controller is passed as a method reference, so the timer sees the controller that
        // onInitPlayer creates later rather than the null it has now.
        playerProgressTimer = new PlayerProgressTimer(this::getPlayerController, this::updateProgress);
        exoWrapper.setPlayPauseListener(this::updateControls);

        if (progress != null) {
            progress.setPadding(0, 0, 0, 0);
            progress.setOnSeekBarChangeListener(new UserSeekBarChangeListener() {
                @Override
                public void onUserChanged(int progressValue) {
                    // Runs only for user drags and does nothing while the view has no player;
                    // progress is in tenths of a second, so a value of 57 seeks to 5700 ms, and
                    // the labels are updated before the seek so they show the new time at once.
                    Executor.doIfExists(playerView.getPlayer(), player -> {
                        currentTimeMs = progressToMs(progressValue);
                        updateProgressSync(player.getDuration(), currentTimeMs, player.getBufferedPosition());
                        player.seekTo(currentTimeMs);
                        onSeek(currentTimeMs);
                    });
                }
            });
        }
        onInitViews();
        // The player is created after onInitViews, and only after the enter transition when one is
        // running.
        makeTransition(this::onInitPlayer);
    }

    public ExoControlsWrapper getExoWrapper() {
        return exoWrapper;
    }

    public PlayerController getPlayerController() {
        return playerController;
    }

    public static Drawable getRoundedImageDrawableForTransition(View view) {
        Drawable drawable = getImageDrawableForTransition(view);
        return (drawable != null) ? ImageUtils.getRoundedCornerDrawable(drawable, ResourceUtils.getDimension(R.dimen.card_view_inner_radius)) : null;
    }

    /**
     * For an ImageFileView the inner image's background is tiled to that image's current size; for
     * a plain ImageView the drawable is preferred and the background is the fallback; any other
     * view yields null.
     */
    protected static Drawable getImageDrawableForTransition(View view) {
        if (view instanceof ImageFileView) {
            ImageView image = ((ImageFileView) view).getImageView();
            Drawable drawable = image.getBackground();
            return (drawable != null) ? ImageUtils.getTiledDrawable(drawable, image.getWidth(), image.getHeight(), true, false) : null;
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable == null) drawable = view.getBackground();
            return drawable;
        } else
            return null;
    }

    protected static ImageView findImageViewForTransition(View view) {
        if (view instanceof ImageView)
            return (ImageView) view;
        else if (view instanceof ImageFileView)
            return ((ImageFileView) view).getImageView();
        return null;
    }

    /**
     * Both a shared-element enter transition and a stored drawable are required for the thumbnail
     * path; otherwise the player view is shown straight away and onFinish runs synchronously.
     */
    protected void makeTransition(Runnable onFinish) {
        Transition transition = getWindow().getSharedElementEnterTransition();
        transitionDrawable = (Drawable) ObjectsHolder.getAndRemove(key);
        if ((transition != null) && (transitionDrawable != null)) {
            // Sets the initial aspect ratio before the player exists, so the thumbnail fills a
            // frame of the expected shape during the transition.
            onAspectRatioChanged(getInitialPlayerAspectRatio());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImageDrawable(transitionDrawable.mutate());
            ViewUtils.setVisible(thumbnail, true);
            transition.addListener(transitionAdapter = new TransitionAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    // The listener removes itself so onFinish runs only for this transition end.
                    transition.removeListener(BaseVideoPreviewActivity.this.transitionAdapter);
                    onFinish.run();
                }
            });

        } else {
            ViewUtils.setVisible(playerView, true);
            ViewUtils.setVisible(thumbnail, false);
            onFinish.run();
        }
    }

    /**
     * Fades the thumbnail out in 200 ms once playback starts, only if it came from a transition
     * and is still showing.
     */
    protected void checkThumbnailHidden() {
        if ((transitionDrawable != null) && (thumbnail.getVisibility() == View.VISIBLE))
            ViewUtils.fade(thumbnail).withDuration(200).hide();
    }

    @Override
    public void onBackPressed() {
        if (exoWrapper.isPlaying())
            exoWrapper.pause();
        closeWithTransition();
    }

    /**
     * With a transition drawable, the player view is replaced by the thumbnail over 500 ms and
     * super.onBackPressed runs at the end; without one the activity goes back immediately.
     */
    protected void closeWithTransition() {
        isClosing.set(true);
        setActionButtonVisible(false);
        hidePlayButton();
        if (transitionDrawable != null) {
            AnimateUtils.replaceView(playerView, thumbnail, 500, null, super::onBackPressed);
        } else
            super.onBackPressed();
    }

    /**
     * The controller is built once; setPlayerView runs again on every call so each call binds the
     * current playerView.
     */
    protected void onInitPlayer() {
        if (playerController == null) {
            playerController = new PlayerController();
            playerController.addAspectRatioListener(this);
            // wrap sets up the controls of the controller's player view, so the view is bound first.
            playerController.setPlayerView(playerView);
            exoWrapper.wrap(playerController);
        }
        playerController.setPlayerView(playerView);
        onInitPlayerFinished(playerController);
    }

    @Override
    protected void onPause() {
        // The value from the controller's onPause, or false when there is no controller, decides
        // whether playback restarts on return.
        playAfterResume = Executor.getIfExists(playerController, PlayerController::onPause, false);
        // Saved so restartPreview continues from where the user left.
        currentTimeMs = exoWrapper.getPositionMs();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playAfterResume) {
            playAfterResume = false;
            Executor.doIfExists(playerController, PlayerController::onResume);
        }
    }

    @Override
    protected void onStop() {
        // This keeps the flag set in onPause when the later call reports false. onStart
        // and onResume both read it; whichever runs first clears it, so playback resumes once.
        playAfterResume = Executor.getIfExists(playerController, PlayerController::onPause, false) || playAfterResume;
        playerProgressTimer.stopUpdateTimer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before stopping so the controller no longer calls back into this
        // activity.
        Executor.doIfExists(playerController, controller -> {
            controller.removeAspectRatioListener(this);
            controller.onStop();
        });
        playerProgressTimer.stopUpdateTimer();
        // Clears the callback so later play/pause events no longer reach updateControls.
        exoWrapper.setPlayPauseListener(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playAfterResume) {
            playAfterResume = false;
            Executor.doIfExists(playerController, PlayerController::onResume);
        }
    }

    protected void onInitViews() {
    }

    protected void onInitPlayerFinished(PlayerController player) {
    }

    protected void onSeek(long position) {
        showPlayAsReplay(exoWrapper.isAtEnd());
        updateReplayButtonVisibility(position);
    }

    /**
     * Button updates are throttled to one per 500 ms under a per-instance tag, while the progress
     * and frame timers switch immediately on each call.
     */
    protected void updateControls(boolean playing) {
        if (playing) checkThumbnailHidden();
        playerShowControls.set(!playing);
        Executor.runInUIThreadThrottle(() -> showPlayButton(playerShowControls.get()), Log.getTag(this, "updateControls"), 500);
        if (playing) {
            playerProgressTimer.startUpdateTimer();
            startUpdateFrameListTimer();
        } else {
            playerProgressTimer.stopUpdateTimer();
            stopUpdateFrameListTimer();
        }
    }

    protected void updateProgress(long duration, long position, long bufferedPosition) {
        Executor.runInUIThreadAsync(() -> updateProgressSync(duration, position, bufferedPosition));
    }

    /**
     * Converts milliseconds to seek bar units of 0.1 s with rounding: 12345 ms gives 123450 /
     * 1000f = 123.45, rounded to 123.
     */
    protected int msToProgress(long position) {
        return Math.round(position * 10 / 1000f);
    }

    protected void updateProgressSync(long duration, long position, long bufferedPosition) {
        int durationProgress = msToProgress(duration);
        int positionProgress = msToProgress(position);
        ViewUtils.setProgress(progress, durationProgress, positionProgress, 0);
        ViewUtils.setText(progressMax, ConvertUtils.formatDuration(duration));
        ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(position));
    }

    /**
     * Inverse of msToProgress: 123 units give 12300 ms, so a round trip can move a position by up
     * to 50 ms.
     */
    protected long progressToMs(int progressValue) {
        return progressValue * 100L;
    }

    /**
     * Shows the scrolled start and end times instead of the player's own times, each only when
     * set.
     */
    protected void updateProgressByScroll() {
        if (scrolledVideoStartMs > -1) ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(scrolledVideoStartMs));
        if (scrolledVideoEndMs > -1) ViewUtils.setText(progressMax, ConvertUtils.formatDuration(scrolledVideoEndMs));
    }

    protected void updateActionBarTitle(ActionBar actionBar) {
    }

    protected void layoutPlayerClicked() {
        togglePlay();
    }

    protected void togglePlay() {
        if (exoWrapper.isPlaying())
            stopPreview(false, true);
        else
            restartPreview();
    }

    protected void stopPreview(boolean saveAsPlayed, boolean showActionButton) {
        // True only when asked to save and the player was actually playing at the time of the
        // call.
        playAfterScroll = saveAsPlayed && exoWrapper.isPlaying();
        exoWrapper.pause();
        currentTimeMs = exoWrapper.getPositionMs();
        updateProgressByScroll();
        if (showActionButton) {
            showPlayButton();
            setActionButtonVisible(true);
        }
    }

    /**
     * Returns whatever exoWrapper.play returns for the saved position.
     */
    protected long restartPreview() {
        hidePlayButton();
        setActionButtonVisible(false);
        return exoWrapper.play(currentTimeMs);
    }

    protected void setActionButtonVisible(boolean visible) {
    }

    protected void showPlayAsReplay(boolean atEnd) {
        actionButtonPlay.setImageResource(atEnd ? R.drawable.exo_controls_replay : R.drawable.exo_controls_play);
    }

    /**
     * The play button is shown only when requested, not closing and not playing; the view marking
     * active playback gets the opposite visibility.
     */
    protected void showPlayButton(boolean show) {
        if (show)
            showPlayAsReplay(exoWrapper.isAtEnd());
        ViewUtils.setVisible(actionButtonPlay, show && !isClosing.get() && !exoWrapper.isPlaying());
        updateReplayButtonVisibility(currentTimeMs);
        ViewUtils.setVisible(viewPlaying, !show);
    }

    protected void updateReplayButtonVisibility(long position) {
        // Replay appears only beside a visible play button, past position 0 and not at the end,
        // because at the end the play button itself shows the replay icon.
        ViewUtils.setVisible(actionButtonReplay, ViewUtils.isVisible(actionButtonPlay) && ((position > 0) && !exoWrapper.isAtEnd()));
    }

    protected void showPlayButton() {
        showPlayButton(true);
    }

    protected void hidePlayButton() {
        showPlayButton(false);
    }

    protected void startUpdateFrameListTimer() {
    }

    protected void stopUpdateFrameListTimer() {
    }

    protected PlayerState getCurrentPlayerState() {
        return PlayerState.wrap(this);
    }

    @Override
    public void onAspectRatioChanged(float aspectRatio) {
        Executor.doIfExists(layoutPlayer, view -> PlayerBgView.setDimensionType(view, String.valueOf(aspectRatio)));
    }

    /**
     * Square default used during the enter transition before the player reports its real ratio;
     * subclasses can override it.
     */
    protected float getInitialPlayerAspectRatio() {
        return 1.0f;
    }

    /**
     * Serializable snapshot of the player that can be taken from one activity instance and applied
     * to another.
     */
    public static class PlayerState implements Serializable {
        public boolean isPlaying;
        public boolean isMuted;
        public long positionMs;
        public long durationMs;

        PlayerState(boolean isPlaying, boolean isMuted, long positionMs, long durationMs) {
            this.isPlaying = isPlaying;
            this.isMuted = isMuted;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
        }

        public static PlayerState wrap(BaseVideoPreviewActivity activity) {
            boolean isPlaying = activity.getExoWrapper().isPlaying();
            // Reports not muted when there is no controller.
            boolean isMuted = Executor.getIfExists(activity.getPlayerController(), PlayerController::isMuted, false);
            long positionMs = activity.getExoWrapper().getPositionMs();
            long durationMs = activity.getExoWrapper().getDurationMs();
            return new PlayerState(isPlaying, isMuted, positionMs, durationMs);
        }

        /**
         * The mute button always reflects isMuted, but the controller is only ever muted here,
         * never unmuted; a position of 0 skips the seek, and the playing flag is not used to start
         * playback.
         */
        public void apply(BaseVideoPreviewActivity activity) {
            activity.actionButtonMute.setSelected(isMuted);
            Executor.doIfExists(activity.getPlayerController(), controller -> {
                if (isMuted)
                    controller.setMuted(true);
                if (positionMs > 0) {
                    activity.currentTimeMs = positionMs;
                    controller.seekTo(positionMs);
                }
                // When stopped, the labels and seek bar are updated synchronously since the
                // progress timer is not running; -1 is passed as the buffered position.
                if (!isPlaying)
                    activity.updateProgressSync(durationMs, positionMs, -1);
            });
        }
    }

}
