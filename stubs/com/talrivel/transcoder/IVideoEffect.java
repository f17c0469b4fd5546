/*
 * Stand-in for the transcoding engine com.talrivel.transcoder (a MediaCodec/GL renderer that is
 * not to be had): a GL effect over a window of the output timeline. The stand-in MediaComposer
 * accepts effects but does not apply them.
 */
package com.talrivel.transcoder;

import com.talrivel.transcoder.domain.FileSegment;
import com.utils.Resolution;

public interface IVideoEffect {
    void setSegment(FileSegment segment);

    FileSegment getSegment();

    void init();

    void start();

    void release();

    void applyEffect(int textureId, long presentationTimeUs, float[] stMatrix);

    void setInputResolution(Resolution inputResolution);

    void setOutputResolution(Resolution outputResolution);
}
