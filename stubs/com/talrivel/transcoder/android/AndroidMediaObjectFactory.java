/*
 * Stand-in for the transcoding engine com.talrivel.transcoder (a MediaCodec/GL renderer that is
 * not to be had): makes the MediaSources of the stand-in MediaComposer.
 */
package com.talrivel.transcoder.android;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;

import com.talrivel.transcoder.domain.MediaSource;

import java.io.IOException;

public class AndroidMediaObjectFactory {
    private final Context context;

    public AndroidMediaObjectFactory(Context context) {
        this.context = context;
    }

    /**
     * Opens a file, content or android.resource URI.
     */
    public MediaSource createMediaSource(Uri uri) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if ("file".equals(uri.getScheme())) {
                extractor.setDataSource(uri.getPath());
            } else {
                extractor.setDataSource(context, uri, null);
            }
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }
        return new MediaSource(extractor);
    }
}
