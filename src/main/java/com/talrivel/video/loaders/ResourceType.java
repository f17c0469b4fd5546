package com.talrivel.video.loaders;

/**
 * Kinds of resource that ResourceLoader caches in the resources folder. The prefix starts the
 * cached file's name; the default extension is used when the source URI has none.
 */
public enum ResourceType {
    AUDIO_RESOURCE("audio", "mp3"),
    VIDEO_RESOURCE("video", "mp4"),
    BEATS_RESOURCE("beats", "json");

    private final String prefix;
    private final String defExt;

    ResourceType(String prefix, String defExt) {
        this.prefix = prefix;
        this.defExt = defExt;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDefExt() {
        return defExt;
    }
}
