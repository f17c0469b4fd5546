/*
 * Stand-in for the transcoding engine com.talrivel.transcoder (a MediaCodec/GL renderer that is
 * not to be had): the progress callbacks of MediaComposer.
 */
package com.talrivel.transcoder;

public interface IProgressListener {
    void onTranscodingStart();

    void onTranscodingProgress(float progress);

    void onTranscodingDone();

    void onTranscodingPause();

    void onTranscodingStop();

    void onTranscodingError(Exception e);
}
