/*
 * Stand-in for the transcoding engine com.talrivel.transcoder (a MediaCodec/GL renderer that is
 * not to be had): the kind of track a MediaSource reads.
 */
package com.talrivel.transcoder.domain;

public enum MediaFormatType {
    VIDEO("video/");

    private final String mimePrefix;

    MediaFormatType(String mimePrefix) {
        this.mimePrefix = mimePrefix;
    }

    public String getMimePrefix() {
        return mimePrefix;
    }
}
