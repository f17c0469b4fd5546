/*
 * Copies a MediaFormat by reading its private mMap field through reflection and putting every
 * entry into the map of a new, empty MediaFormat.
 */
package com.utils;

import android.media.MediaFormat;

import com.utils.executor.SuspendValue;

import java.lang.reflect.Field;
import java.util.Map;

public class MediaUtils {
    private static final String TAG = Log.getTag(MediaUtils.class);
    /**
     * Holds the reflective lookup of MediaFormat's mMap field as a supplier, which get resolves
     * when the field is needed.
     */
    private static SuspendValue<Field> field_MediaFormat_mMap = new SuspendValue<>(() -> ClassUtils.getClassField(MediaFormat.class, "mMap"));

    // Copies all entries of the internal mMap into a fresh MediaFormat via reflection
    public static MediaFormat cloneMediaFormat(MediaFormat format) {
        try {
            Field field = field_MediaFormat_mMap.get();
            Map<String, Object> mMap = ClassUtils.cast(field.get(format));
            MediaFormat clone = new MediaFormat();
            Map<String, Object> cloneMap = ClassUtils.cast(field.get(clone));
            // putAll copies only references, so the original and the clone share the same value
            // objects.
            cloneMap.putAll(mMap);
            return clone;
        } catch (Throwable exc) {
            Log.e(TAG, exc);
            throw new IllegalStateException(exc);
        }
    }
}
