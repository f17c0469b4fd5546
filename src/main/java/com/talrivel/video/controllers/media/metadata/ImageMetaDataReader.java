/*
 * Fills a fresh MetaData in three independent steps: size from the image header, rotation and GPS
 * position from EXIF, then place names through GeolocationHelper.updateMetadata, which may call
 * the network Geocoder on the calling thread. A failing step is logged and leaves only its own
 * fields unset.
 */
package com.talrivel.video.controllers.media.metadata;

import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.talrivel.video.controllers.location.GeolocationHelper;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.utils.ImageUtils;
import com.utils.Log;
import com.utils.PackageUtils;

import java.io.InputStream;

/**
 * Reads an image's size from its header, and its rotation and GPS position from its EXIF data.
 */
public class ImageMetaDataReader implements MetaDataReader {
    private static final String TAG = Log.getTag(ImageMetaDataReader.class);

    private static final ImageMetaDataReader instance = new ImageMetaDataReader();

    public static ImageMetaDataReader getInstance() {
        return instance;
    }

    /**
     * An unreadable image gives zero size; missing EXIF data leaves rotation and position at 0.
     */
    @Override
    public MetaData read(MetaDataInfo fileInfo) {
        MetaData metaData = new MetaData();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed and no pixels are allocated; on a decode error outWidth and
        // outHeight are -1, which Math.max turns into 0.
        options.inJustDecodeBounds = true;
        try (InputStream in = PackageUtils.openStream(fileInfo.getUri())) {
            BitmapFactory.decodeStream(in, null, options);
            metaData.setWidth(Math.max(options.outWidth, 0));
            metaData.setHeight(Math.max(options.outHeight, 0));
        } catch (Throwable e) {
            Log.e(TAG, e);
        }

        try {
            ExifInterface exif = ImageUtils.getExif(fileInfo.getUri());
            metaData.setRotation(exif.getRotationDegrees());
            double[] latLong = exif.getLatLong();
            if (latLong != null) {
                metaData.setLatitude((float) latLong[0]);
                metaData.setLongitude((float) latLong[1]);
            }
        } catch (Throwable e) {
            Log.w(TAG, "No EXIF data: ", fileInfo.getUri());
        }

        // Must run after the EXIF step because it needs the latitude and longitude set there; its
        // true or false result is not used.
        GeolocationHelper.updateMetadata(metaData);
        return metaData;
    }
}
