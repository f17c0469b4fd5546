/*
 * Reads a config key from the app's raw resources. The key is lower-cased and prefixed to form a
 * resource name, looked up by name in the app package, and read as a string. It returns null when
 * no such resource exists or reading fails, which loadSettings treats as no value.
 */
package com.talrivel.video.data.loaders;

import com.utils.IOUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.executor.SuspendValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The configuration bundled with the app: the JSON of a key is the raw resource named after it in
 * lower case (SUGGESTION_FLOWS is res/raw/suggestion_flows.json).
 */
public class DefaultTemplateLoader implements IConfigLoader {
    private static final String TAG = Log.getTag(DefaultTemplateLoader.class);

    private static final SuspendValue<DefaultTemplateLoader> sInstance = new SuspendValue<>(() -> new DefaultTemplateLoader(""));

    public static DefaultTemplateLoader getInstance() {
        return sInstance.get();
    }

    private final String prefix;

    DefaultTemplateLoader(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String getString(String key) {
        // Locale.ROOT keeps the name independent of the device language. AUDIO_TEMPLATES gives
        // audio_templates, or test_audio_templates with the "test_" prefix.
        String name = prefix + key.toLowerCase(Locale.ROOT);
        int resId = PackageUtils.getResources().getIdentifier(name, "raw", PackageUtils.getPackageName());
        // getIdentifier returns 0 when no resource has this name.
        if (resId == 0) {
            Log.w(TAG, "No raw resource ", name);
            return null;
        }
        try (InputStream is = PackageUtils.getResources().openRawResource(resId)) {
            return IOUtils.getStringFromInputStream(is);
        } catch (IOException e) {
            Log.e(TAG, e);
            return null;
        }
    }
}
