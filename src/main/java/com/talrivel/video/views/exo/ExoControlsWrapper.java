package com.talrivel.video.views.exo;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.talrivel.preview.EPlayerView;
import com.talrivel.video.R;
import com.talrivel.video.controllers.PlayerController;
import com.utils.executor.Executor;

/**
 * Just a wrapper for custom exo controls.
 * The play/pause state is tracked through the visibility of the pause button
 * ({@link ExoButton.IVisibilityListener}).
 *
 * @see com.google.android.exoplayer2.ui.PlayerControlView
 * */
public class ExoControlsWrapper extends LinearLayout {
    /**
     * Margin before the end within which a position counts as the end.
     */
    public static final long END_DIFF_MS = 250;

    private ImageButton exo_ffwd;
    private ImageButton exo_prev;
    private ImageButton exo_play;
    private ExoButton exo_pause;

    private ExoTimeBar exo_progress;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        exo_prev = (ImageButton) findViewById(R.id.exo_prev);
        exo_rew = (ImageButton) findViewById(R.id.exo_rew);
        exo_play = (ImageButton) findViewById(R.id.exo_play);
        exo_pause = (ExoButton) findViewById(R.id.exo_pause);
        exo_ffwd = (ImageButton) findViewById(R.id.exo_ffwd);
        exo_next = (ImageButton) findViewById(R.id.exo_next);
        exo_progress = (ExoTimeBar) findViewById(R.id.exo_progress);
    }

    private ImageButton exo_rew, exo_next;

    public ExoControlsWrapper(Context context) {
        super(context);
    }

    public ExoControlsWrapper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoControlsWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ExoControlsWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    private PlayerController playerController;
    private boolean pauseShown = true;
    private Boolean isPlaying = null;

    /**
     * wraps control views
     * */
    public void wrap(PlayerController playerController){
        this.playerController = playerController;
        Executor.doIfExists(playerController.getPlayerView(), playerView -> {
            // A negative timeout keeps the controls from hiding on their own. Together with
            // ignoring touches, the pause button's visibility keeps following the player state.
            playerView.setControllerShowTimeoutMs(-1);
            playerView.setControllerHideOnTouch(false);
        });
        if(exo_pause != null){
            exo_pause.setVisibilityListener(visibility -> {
                // A visible pause button means the player is playing.
                pauseShown = visibility == View.VISIBLE;

                // isPlaying starts as null, so the first callback always notifies. After that, the
                // listener hears only real play/pause changes, not repeated visibility calls.
                if(isPlaying == null || isPlaying != pauseShown) {
                    isPlaying = pauseShown;
                    if (playPauseListener != null)
                        playPauseListener.onChanged(pauseShown);
                }
            });
        }
    }

    public PlayerController getPlayerController() {
        return playerController;
    }

    private EPlayerView.IPlayPauseListener playPauseListener;
    public void setPlayPauseListener(EPlayerView.IPlayPauseListener playPauseListener) {
        this.playPauseListener = playPauseListener;
    }

    public boolean isPlaying() {
        // Uses the state cached from the pause button when there is one, falls back to the
        // controller, and returns false when there is no controller.
        return Executor.getIfExists(getPlayerController(),
                controller -> isPlaying != null ? isPlaying : controller.isPlaying(), false);
    }

    /**
     * Plays video from the current point, or from the start if it is at the end.
     * */
    public void play(){
        play(-1);
    }
    /**
     * Moves play position to milliseconds specified (if not playing) and starts playing.
     * Only if it's not yet playing.
     * @return position where it started to be played from, -1 if not moved or already playing.
     * */
    public long play(long positionMs){
        if(!isPlaying()) {
            long startedFrom = -1;
            // Zero means restart, but it only seeks when the position is already past the start.
            if (positionMs == 0 && getPositionMs() > 0) {
                startedFrom = 0;
                moveTo(startedFrom);
            } else if (!isAtEnd()) {
                // A negative position, as passed by play(), keeps the current position and returns
                // -1.
                if (positionMs > 0) {
                    startedFrom = positionMs;
                    moveTo(startedFrom);
                }
            } else {
                startedFrom = 0;
                moveToStart();
            }

            Executor.doIfExists(getPlayerController(), PlayerController::onResume);

            return startedFrom;
        }
        return -1;
    }

    public void pause(){
        if(isPlaying()){
            // Pausing is done by clicking the pause button, so the player view handles it and the
            // visibility listener updates isPlaying.
            if(exo_pause != null)
                exo_pause.performClick();
        }
    }

    public void togglePlay(){
        if(!isPlaying()){
            if(isAtEnd())
                moveToStart();

            play();
        }else{
            pause();
        }
    }
    /**
     * @return true, if play position is near to the end of the video.
     * */
    public boolean isAtEnd(){
        return isAtEnd(END_DIFF_MS);
    }
    /**
     * @return true if duration > 0 && getCurrentPosition() >= getDuration() - diffMs;
     * @param diffMs - indicates, before end in ms.
     * */
    private boolean isAtEnd(long diffMs){
        PlayerController exoPlayer = getPlayerController();
        // With a duration of 10000 and a diffMs of 250, the player counts as at the end from
        // position 9750. A diffMs of zero or less means the exact end. An unknown or zero duration
        // never counts as the end.
        return exoPlayer != null && exoPlayer.getDuration() > 0
                && exoPlayer.getCurrentPosition()
                >= exoPlayer.getDuration() - ((diffMs <= 0) ? 0 : diffMs);
    }
    /**
     * @return duration of the video in millis, -1 if can't get this info.
     * */
    public long getDurationMs(){
        PlayerController playerController = getPlayerController();
        return playerController != null ? playerController.getDuration() : -1;
    }
    /**
     * @return current position of the video in millis, -1 if can't get this info.
     * */
    public long getPositionMs(){
        PlayerController playerController = getPlayerController();
        return playerController != null ? playerController.getCurrentPosition() : -1;
    }
    /**
     * Moves video to 0 (video start).
     * */
    protected void moveToStart(){
        moveTo(0);
    }
    /**
     * Moves to the position defined within the video.
     * @param positionMs position must be from 0 to duration.
     * */
    protected void moveTo(long positionMs){
        Executor.doIfExists(getPlayerController(),
                playerController -> playerController.seekTo(positionMs));
    }

}
