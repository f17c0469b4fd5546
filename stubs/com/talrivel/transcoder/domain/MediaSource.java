/*
 * Stand-in for the transcoding engine com.talrivel.transcoder (a MediaCodec/GL renderer that is
 * not to be had): one input file read through MediaExtractor. It reads the samples of its selected
 * track inside its input window, from the sync sample at or before the window's start, and gives
 * each sample's time counted from the first one read, scaled by the time interpolator.
 */
package com.talrivel.transcoder.domain;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.utils.EffectInterpolator;

import java.nio.ByteBuffer;

public class MediaSource {
    private final MediaExtractor extractor;
    private MediaFormat trackFormat;
    private Segment inputSegment;
    private Segment outputSegment;
    private EffectInterpolator timeInterpolator;
    private long firstSampleUs = -1;

    public MediaSource(MediaExtractor extractor) {
        this.extractor = extractor;
    }

    public void selectTrack(MediaFormatType type) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(type.getMimePrefix())) {
                extractor.selectTrack(i);
                trackFormat = format;
                return;
            }
        }
    }

    public void setInputSegment(Segment inputSegment) {
        this.inputSegment = inputSegment;
    }

    public void setOutputSegment(Segment outputSegment) {
        this.outputSegment = outputSegment;
    }

    public void setTimeInterpolator(EffectInterpolator timeInterpolator) {
        this.timeInterpolator = timeInterpolator;
    }

    /**
     * Null when the file has no track of the selected type.
     */
    public MediaFormat getTrackFormat() {
        return trackFormat;
    }

    public long getOutputDurationUs() {
        return outputSegment.getDuration();
    }

    /**
     * Reads the next sample into the buffer (from position 0) and fills the info with its size,
     * time and sync flag. Returns false after the input window's end or the track's end.
     */
    public boolean readSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (firstSampleUs < 0) {
            extractor.seekTo(inputSegment.getStart(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        buffer.clear();
        int size = extractor.readSampleData(buffer, 0);
        long sampleUs = extractor.getSampleTime();
        if (size < 0 || sampleUs >= inputSegment.getEnd()) {
            return false;
        }
        if (firstSampleUs < 0) {
            firstSampleUs = sampleUs;
        }
        long elapsedUs = sampleUs - firstSampleUs;
        if (timeInterpolator != null) {
            elapsedUs = (long) timeInterpolator.getInterpolation(elapsedUs);
        }
        info.set(0, size, elapsedUs,
                (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return true;
    }

    public void release() {
        extractor.release();
    }
}
