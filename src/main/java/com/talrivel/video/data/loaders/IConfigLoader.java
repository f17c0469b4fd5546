package com.talrivel.video.data.loaders;

/**
 * A source of configuration: the JSON stored under a key.
 */
public interface IConfigLoader {
    /**
     * The JSON under the key; null or empty when the source has none.
     */
    String getString(String key);
}
