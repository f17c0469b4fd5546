package com.talrivel.video.data.loaders;

import com.utils.Log;
import com.utils.StringUtils;

/**
 * Reads one configuration key from a config source and hands the JSON to the subclass.
 */
public abstract class BaseTemplateLoader {
    protected final String TAG = Log.getTag(getClass());

    /**
     * Reads the key from the loader on the calling thread. Nothing is parsed when the source has
     * no value; a value that does not parse is logged.
     */
    protected void loadSettings(IConfigLoader loader, String key) {
        String json = loader.getString(key);
        if (StringUtils.isEmpty(json)) {
            Log.w(TAG, "No ", key, " in ", Log.getTag(loader));
            return;
        }
        try {
            parseSettings(loader, json);
        } catch (RuntimeException e) {
            Log.e(TAG, "Bad ", key, " in ", Log.getTag(loader), ": ", e);
        }
    }

    protected abstract void parseSettings(IConfigLoader loader, String json);
}
