/*
 * Stand-in for the transcoding engine com.talrivel.transcoder: the real MediaComposer is a
 * renderer (decode, draw each frame through the video effects with GL, encode to the target
 * format) that is not to be had. This stand-in remuxes: it copies each source's video samples
 * inside its input window, one source after another on the output timeline, into the target file
 * with MediaExtractor and MediaMuxer (video on track 0). Effects and the target format are
 * accepted and not applied. start() blocks; the listener hears start, progress and then done,
 * stop or error once.
 */
package com.talrivel.transcoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.talrivel.transcoder.android.AndroidMediaObjectFactory;
import com.talrivel.transcoder.android.VideoFormatAndroid;
import com.talrivel.transcoder.domain.MediaSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaComposer {
    private static final int MAX_SAMPLE_SIZE = 2 * 1024 * 1024;

    private final IProgressListener listener;
    private final List<MediaSource> sources = new ArrayList<>();
    private final List<IVideoEffect> videoEffects = new ArrayList<>();
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private File targetFile;
    private VideoFormatAndroid targetVideoFormat;

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener listener) {
        this.listener = listener;
    }

    public void setTargetFile(File targetFile) throws IOException {
        File folder = targetFile.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("No folder for " + targetFile);
        }
        this.targetFile = targetFile;
    }

    public void addMediaSource(MediaSource source) {
        sources.add(source);
    }

    public void addVideoEffect(IVideoEffect effect) {
        videoEffects.add(effect);
    }

    public void setTargetVideoFormat(VideoFormatAndroid format) {
        this.targetVideoFormat = format;
    }

    public void start() {
        stopRequested.set(false);
        listener.onTranscodingStart();
        MediaMuxer muxer = null;
        try {
            long totalUs = 0;
            MediaFormat trackFormat = null;
            for (MediaSource source : sources) {
                totalUs += source.getOutputDurationUs();
                if (trackFormat == null) {
                    trackFormat = source.getTrackFormat();
                }
            }
            if (trackFormat == null) {
                throw new IOException("No video track in the sources");
            }
            muxer = new MediaMuxer(targetFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = muxer.addTrack(trackFormat);
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long offsetUs = 0;
            for (MediaSource source : sources) {
                if (source.getTrackFormat() != null) {
                    while (source.readSample(buffer, info)) {
                        if (stopRequested.get()) {
                            muxer.release();
                            muxer = null;
                            listener.onTranscodingStop();
                            return;
                        }
                        info.presentationTimeUs += offsetUs;
                        muxer.writeSampleData(track, buffer, info);
                        listener.onTranscodingProgress(totalUs > 0 ? Math.min(1f, info.presentationTimeUs / (float) totalUs) : 0f);
                    }
                }
                offsetUs += source.getOutputDurationUs();
                listener.onTranscodingProgress(totalUs > 0 ? Math.min(1f, offsetUs / (float) totalUs) : 1f);
            }
            muxer.stop();
            muxer.release();
            muxer = null;
            listener.onTranscodingDone();
        } catch (Exception e) {
            if (muxer != null) {
                muxer.release();
            }
            listener.onTranscodingError(e);
        }
    }

    /**
     * A running start() ends at its next sample and reports the stop.
     */
    public void stop() {
        stopRequested.set(true);
    }

    public void release() {
        for (MediaSource source : sources) {
            source.release();
        }
        sources.clear();
        // The effects were never set up here, so there are no GL objects of theirs to release.
        videoEffects.clear();
    }
}
