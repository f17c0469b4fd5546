/*
 * Turns an audio source into waveform data for a timeline and delivers it through a callback.
 * getWaveform gets a SoundFile for the Uri. If it already has decoded frames, it reports once;
 * otherwise it decodes the whole duration and reports on every progress event and on success.
 * Every report goes through onReceiveSoundFileEvent, which copies the file's current state into a
 * WaveformInfo inside a throttled background task, so a listener can receive partial waveforms
 * before the final one. A decode failure goes straight to onFailed, with no throttling.
 */
package com.talrivel.video.views.timeline;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.audio.AudioFrameInfo;
import com.utils.audio.SoundFile;
import com.utils.executor.Executor;

import java.util.List;

public class WaveformFactory {
    private static final String TAG = Log.getTag(WaveformFactory.class);

    public interface IWaveformCallback {
        void onData(@NonNull WaveformInfo data);

        void onFailed();
    }

    /**
     * Plain holder filled from a SoundFile at one moment; isTempData copies whether the file's
     * decoder had been started when the copy was taken.
     */
    public static class WaveformInfo {
        public int channels;
        public int sampleRate;
        public int durationMs;
        public float[] heights;
        public boolean isTempData = false;

        public static WaveformInfo wrap(@NonNull SoundFile file) {
            WaveformInfo info = new WaveformInfo();
            info.channels = file.getChannels();
            info.sampleRate = file.getSampleRate();
            // Microseconds become milliseconds by integer division, so 2,500,900 us gives 2500 ms;
            // the int cast limits durations to about 24.8 days.
            info.durationMs = (int) (file.getDurationUs() / 1000L);
            info.isTempData = file.isDecoderStarted();
            info.heights = file.getWaveForm();
            return info;
        }
    }

    /**
     * Creates a placeholder waveform info with a single zero height.
     */
    public static WaveformInfo createNoMusicWaveform(long durationUs) {
        WaveformInfo info = new WaveformInfo();
        info.channels = 0;
        info.sampleRate = 0;
        // Uses the same truncating conversion as wrap; the single zero height gives a flat line of
        // one point.
        info.durationMs = (int) (durationUs / 1000L);
        info.isTempData = true;
        info.heights = new float[] {0};
        return info;
    }

    public static void getWaveform(@NonNull Uri uri, @NonNull IWaveformCallback callback) {
        SoundFile instance = SoundFile.getInstance(uri);
        // A file that already holds decoded frames skips decoding and takes the same throttled
        // report path once.
        if (instance.hasDecodedFrames()) {
            onReceiveSoundFileEvent(instance, callback);
            return;
        }
        // Decodes from 0 to the full duration; progress and success both report through the same
        // throttled snapshot path.
        instance.decode(0, instance.getDurationUs(), new SoundFile.ProgressListener() {
            @Override
            public void onProgress(SoundFile file, SoundFile.ProgressType type, long progressUs, long totalUs) {
                onReceiveSoundFileEvent(file, callback);
            }

            @Override
            public void onSuccess(SoundFile file, SoundFile.ProgressType type) {
                onReceiveSoundFileEvent(file, callback);
            }

            @Override
            public void onFail(SoundFile file, SoundFile.ProgressType type, Throwable ex) {
                callback.onFailed();
            }
        });
    }

    /**
     * Logs the beat frames returned for the argument 1.5, first as presentation times converted to
     * seconds, then as the raw list.
     */
    private static void dumpBeats(SoundFile file) {
        List<AudioFrameInfo> beatFrames = file.getBeatFrames(1.5f);
        Log.d(TAG, ArrayUtils.convert(beatFrames, f -> ConvertUtils.usToSec(f.getPresentationTime())));
        Log.d(TAG, beatFrames);
    }

    private static void onReceiveSoundFileEvent(SoundFile file, IWaveformCallback callback) {
        // Each file and callback pair has its own throttle tag with a 500 ms window, so bursts of
        // progress events collapse. The callback runs on the background thread, not the UI thread.
        Executor.runInBackgroundThrottle(() -> {
            // The snapshot is taken when the task runs, not when the event arrived, so it holds
            // whatever the file has decoded by then.
            WaveformInfo waveform = WaveformInfo.wrap(file);
            callback.onData(waveform);
        }, Log.getTag(TAG, "LOADING") + "_" + System.identityHashCode(file)
                + "_" + System.identityHashCode(callback), 500);
    }
}
