/*
 * Schedules one timer event per beat in a list, so that callbacks fire as playback reaches each
 * beat boundary. start finds the beat that holds the start position and queues events from one
 * base time half a second ahead. That beat gets the start callback, each later beat gets the
 * change callback, and the last entry gets the stop callback. Every queued task shares the started
 * flag: stop clears it, so tasks that still fire do nothing. Each task records its index in
 * currentBeatIdx before calling out. setCallbacks must run before start, because tasks call the
 * callbacks directly.
 */
package com.talrivel.video.core;

import com.utils.ArrayUtils;
import com.utils.Log;
import com.utils.executor.SuspendValue;
import com.utils.runnable.ObjRunnable;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ChangeSourceTimer {

    private static final String TAG = Log.getTag(ChangeSourceTimer.class);
    /**
     * Created lazily on a non-daemon thread named after the tag; stop cancels it through this
     * holder.
     */
    private final SuspendValue<Timer> timer = new SuspendValue<>(() -> new Timer(TAG, false));
    /**
     * Index of the beat whose task ran last; read by getCurrentBeatInfo and reset to 0 only by
     * release.
     */
    private final AtomicInteger currentBeatIdx = new AtomicInteger(0);
    /**
     * Blocks a second start and is checked by every task before it calls out.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final List<BeatInfo> beats;
    private BeatInfoTask startTask;
    private BeatInfoTask changeSourceTask;
    private Runnable stopTask;

    public ChangeSourceTimer(List<BeatInfo> beats) {
        this.beats = beats;
    }

    public void setCallbacks(BeatInfoTask startTask, BeatInfoTask changeSourceTask, Runnable stopTask) {
        this.startTask = startTask;
        this.changeSourceTask = changeSourceTask;
        this.stopTask = stopTask;
    }

    public BeatInfo getCurrentBeatInfo() {
        return beats.get(currentBeatIdx.get());
    }

    public BeatInfo getBeatInfo(int idx) {
        return ArrayUtils.getItemByIdx(beats, idx, null);
    }

    /**
     * Returns the index of the last beat that starts at or before the position. Example with beats
     * at 0, 1000, 2000 and 3000 ms and a position of 1500: the loop breaks at i=2 with the counter
     * at 2, and the decrement gives 1. A position past every beat runs the loop out and gives the
     * last index; an empty list gives 0.
     */
    private int getStartBeatIdx(long startPositionMs) {

        int startBeatIdx = 0;
        long beatStartMs = 0;
        for (int i = 0; i < beats.size(); i++) {
            BeatInfo beatInfo = beats.get(i);
            if (beatInfo.getBeatMs() > startPositionMs && beatStartMs <= startPositionMs) {
                break;
            }
            startBeatIdx++;
            beatStartMs = beatInfo.getBeatMs();
        }
        if (startBeatIdx > 0) {
            startBeatIdx--;
        }

        return startBeatIdx;
    }

    public void start(long startPositionMs) {
        // compareAndSet turns a second start without a stop into a no-op.
        if (started.compareAndSet(false, true)) {

            int startBeatIdx = getStartBeatIdx(startPositionMs);
            Log.i(TAG, "Start from: ", startPositionMs, "; startBeatIdx: ", startBeatIdx);
            Timer timer = this.timer.get();

            Date startTaskDate = new Date();
            // Base time half a second from now, shared by all events so their spacing matches the
            // beat spacing; this local hides the startTask field, hence the qualified
            // ChangeSourceTimer.this below.
            long startTask = System.currentTimeMillis() + 500;
            int beatsSize = beats.size();
            for (int position = startBeatIdx; position < beatsSize; position++) {

                BeatInfo beatInfo = beats.get(position);
                long startDelayMs = 0;
                beatInfo.setStartOffsetMs(startDelayMs);
                // The first beat fires at the base time and records how far into it playback
                // begins, e.g. 1500 - 1000 = 500 ms. Other beats fire at their distance from the
                // start position, e.g. 2000 - 1500 = 500 ms after the base.
                if (position == startBeatIdx) {
                    startDelayMs = 0;
                    beatInfo.setStartOffsetMs(startPositionMs - beatInfo.getBeatMs());
                } else {
                    startDelayMs = beatInfo.getBeatMs() - startPositionMs;
                }
                // Each event is scheduled relative to the same base time
                long eventTimeMs = startTask + startDelayMs;
                Log.i(TAG, "[", position, "] ", "Set event time: ", eventTimeMs, "; beat offset: ", startDelayMs);
                // The one Date object is reset before each schedule call.
                startTaskDate.setTime(eventTimeMs);

                // This branch wins when the start beat is also the last, so that case gets the
                // start callback and no stop event.
                if (position == startBeatIdx) {
                    Log.i(TAG, "[", position, "] ", "Set starting event: ", startDelayMs);
                    ChangeSourceTask task = new ChangeSourceTask(ChangeSourceTimer.this.startTask, beatInfo);
                    timer.schedule(new RunnableTimerTask(position, task), startTaskDate);
                } else if (position == beatsSize - 1) {
                    Log.i(TAG, "[", position, "] ", "Set stop event: ", startDelayMs);
                    RunnableTimerTask runnableTimerTask = new RunnableTimerTask(position, stopTask);
                    timer.schedule(runnableTimerTask, startTaskDate);
                } else {
                    Log.i(TAG, "[", position, "] ", "Set change beat event: ", startDelayMs);
                    ChangeSourceTask task = new ChangeSourceTask(changeSourceTask, beatInfo);
                    timer.schedule(new RunnableTimerTask(position, task), startTaskDate);
                }
            }
        }
    }

    public void stop() {
        Log.i(TAG, "stop");
        // Cleared before the timer is cancelled, so a task firing in between finds the flag false
        // and skips its callback.
        started.set(false);
        timer.reset(Timer::cancel);
    }

    /**
     * Stops and drops the callbacks, so setCallbacks has to run again before the next start.
     */
    public void release() {
        Log.i(TAG, "release");
        stop();
        this.startTask = null;
        this.changeSourceTask = null;
        this.stopTask = null;
        this.currentBeatIdx.set(0);
    }

    public interface BeatInfoTask extends ObjRunnable<BeatInfo> {}

    /**
     * Wraps a beat callback as a Runnable, checks the flag again at run time and drops its
     * references after one run.
     */
    private class ChangeSourceTask implements Runnable {
        BeatInfoTask timerTask;
        BeatInfo beatInfo;

        private ChangeSourceTask(BeatInfoTask timerTask, BeatInfo beatInfo) {
            this.timerTask = timerTask;
            this.beatInfo = beatInfo;
        }

        @Override
        public void run() {
            if (started.get()) {
                timerTask.run(beatInfo);
            }
            this.timerTask = null;
            this.beatInfo = null;
        }
    }

    private class RunnableTimerTask extends TimerTask {
        private final int beatIdx;
        private Runnable task;

        private RunnableTimerTask(int beatIdx, Runnable task) {
            this.beatIdx = beatIdx;
            this.task = task;
        }

        @Override
        public void run() {
            // The index is set before the task, so a callback that calls getCurrentBeatInfo sees
            // this beat; the task reference is dropped after one run.
            if (started.get()) {
                currentBeatIdx.set(beatIdx);
                Log.i(TAG, "ChangeSourceTask: beatIdx=", beatIdx);
                task.run();
            }
            task = null;
        }
    }

}
