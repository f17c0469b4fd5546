/*
 * Polls a PlayerController every 500 ms on a java.util.Timer thread and hands each read to the UI
 * thread through Executor. When duration is known, it reports duration, position and buffered
 * position to the update callback. When the position reaches the duration, it pauses the player,
 * cancels the timer and calls the optional finish callback. `startUpdateTimer` replaces any
 * running timer, and `stopUpdateTimer` cancels it and pushes one last update.
 */
package com.talrivel.video.controllers;

import com.utils.executor.Executor;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerProgressTimer {
    private IPlayerCallback playerCallback;
    private IUpdateCallback updateCallback;
    private IFinishCallback finishCallback;
    private Timer updateTimer;

    public interface IPlayerCallback {
        PlayerController getPlayer();
    }

    public interface IUpdateCallback {
        void updateProgress(long duration, long position, long bufferedPos);
    }

    public interface IFinishCallback {
        void onFinish();
    }

    public PlayerProgressTimer(IPlayerCallback playerCallback, IUpdateCallback updateCallback) {
        this(playerCallback, updateCallback, null);
    }

    public PlayerProgressTimer(IPlayerCallback playerCallback, IUpdateCallback updateCallback, IFinishCallback finishCallback) {
        this.playerCallback = playerCallback;
        this.updateCallback = updateCallback;
        this.finishCallback = finishCallback;
    }

    public void startUpdateTimer() {
        Executor.runInUIThread(() -> {
            // Cancelling first guarantees only one timer polls at a time, however often start is
            // called.
            stopUpdateTimer();

            updateTimer = new Timer();
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateProgress();
                }
            }, 0, 500);
        });
    }

    public void stopUpdateTimer() {
        Executor.doIfExists(updateTimer, timer -> {
            timer.cancel();
            updateTimer = null;
            // One update after cancelling lets the UI show the final position.
            updateProgress();
        });
    }

    private void updateProgress() {
        // `getPlayer()` is asked on the timer thread; the reads and callbacks then run on the UI
        // thread.
        Executor.runInUIThreadAsyncIfExists(playerCallback.getPlayer(), controller -> {
            long duration = controller.getDuration();
            // Unknown durations (ExoPlayer reports a negative unset value) and the 0 returned when
            // no player exists skip the update entirely.
            if (duration > 0) {
                long position = controller.getCurrentPosition();
                long bufferedPos = controller.getBufferedPosition();
                updateCallback.updateProgress(duration, position, bufferedPos);

                // For example, a duration of 10000 and a position of 10000 pause playback, stop
                // polling and fire the finish callback once.
                if (position >= duration) {
                    controller.onPause();
                    if (updateTimer != null) {
                        updateTimer.cancel();
                        updateTimer = null;
                    }
                    if (finishCallback != null) {
                        finishCallback.onFinish();
                    }
                }
            }
        });
    }
}
