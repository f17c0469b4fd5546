/*
 * Stand-in for the transcoding engine com.talrivel.transcoder (a MediaCodec/GL renderer that is
 * not to be had): the output-timeline window (µs) of a video effect.
 */
package com.talrivel.transcoder.domain;

public class FileSegment {
    private final long start;
    private final long end;

    public FileSegment(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
