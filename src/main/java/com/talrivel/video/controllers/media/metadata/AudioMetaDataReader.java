/*
 * Returns a fresh MetaData with only the duration filled in, read by a MediaMetadataRetriever that
 * is released on every path; one stateless shared instance serves all callers.
 */
package com.talrivel.video.controllers.media.metadata;

import android.media.MediaMetadataRetriever;

import com.talrivel.video.db.entyties.MetaData;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.UriUtils;

/**
 * Reads an audio file's duration through MediaMetadataRetriever.
 */
public class AudioMetaDataReader implements MetaDataReader {
    private static final String TAG = Log.getTag(AudioMetaDataReader.class);

    private static final AudioMetaDataReader instance = new AudioMetaDataReader();

    public static AudioMetaDataReader getInstance() {
        return instance;
    }

    /**
     * An unreadable source gives a duration of 0.
     */
    @Override
    public MetaData read(MetaDataInfo fileInfo) {
        MetaData metaData = new MetaData();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // File URIs are opened by path; any other URI goes through the app context.
            if (UriUtils.isFile(fileInfo.getUri())) {
                retriever.setDataSource(fileInfo.getUri().getPath());
            } else {
                retriever.setDataSource(PackageUtils.getAppContext(), fileInfo.getUri());
            }
            metaData.setDurationMs(ConvertUtils.parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (Throwable e) {
            // Failures are only logged; the caller still gets a MetaData, with no duration set.
            Log.e(TAG, e);
        } finally {
            try {
                // Release is guarded on its own so that its failure is logged and cannot replace
                // the MetaData being returned.
                retriever.release();
            } catch (Throwable e) {
                Log.e(TAG, e);
            }
        }
        return metaData;
    }
}
