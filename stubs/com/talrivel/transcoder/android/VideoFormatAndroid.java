/*
 * Stand-in for the transcoding engine com.talrivel.transcoder (a MediaCodec/GL renderer that is
 * not to be had): the encoder's target video format. The stand-in MediaComposer remuxes and does
 * not encode, so it keeps this format without applying it.
 */
package com.talrivel.transcoder.android;

import android.media.MediaFormat;

public class VideoFormatAndroid {
    private final MediaFormat format;
    private final int width;
    private final int height;
    private int frameRate;

    public VideoFormatAndroid(String mimeType, int width, int height) {
        this.format = MediaFormat.createVideoFormat(mimeType, width, height);
        this.width = width;
        this.height = height;
    }

    public void setVideoFrameRate(int frameRate) {
        this.frameRate = frameRate;
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    }

    public void setColorFormat(int colorFormat) {
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    }

    public void setVideoIFrameInterval(int seconds) {
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, seconds);
    }

    public void setVideoBitRate(long bitRate) {
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) bitRate);
    }

    /**
     * Pixels per second times the motion level (1 low .. 4 high) times 0.07 bits per pixel.
     * For 1280x720 at 30 fps and level 4 this is 7,741,440 bps.
     */
    public long calcVideoBitRate(int motionLevel) {
        return Math.round((double) width * height * frameRate * motionLevel * 0.07);
    }

    @Override
    public String toString() {
        return format.toString();
    }
}
