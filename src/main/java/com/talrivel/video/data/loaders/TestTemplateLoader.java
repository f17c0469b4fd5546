package com.talrivel.video.data.loaders;

import com.utils.executor.SuspendValue;

/**
 * The bundled configuration for trying the app out: the raw resource named after the key with a
 * "test_" prefix (SUGGESTION_FLOWS is res/raw/test_suggestion_flows.json).
 */
public class TestTemplateLoader extends DefaultTemplateLoader {

    private static final SuspendValue<TestTemplateLoader> sInstance = new SuspendValue<>(TestTemplateLoader::new);

    public static TestTemplateLoader getInstance() {
        return sInstance.get();
    }

    private TestTemplateLoader() {
        super("test_");
    }
}
