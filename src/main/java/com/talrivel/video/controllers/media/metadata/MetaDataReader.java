package com.talrivel.video.controllers.media.metadata;

import com.talrivel.video.db.entyties.MetaData;

/**
 * Reads the metadata of one kind of media.
 */
public interface MetaDataReader {
    MetaData read(MetaDataInfo fileInfo);
}
