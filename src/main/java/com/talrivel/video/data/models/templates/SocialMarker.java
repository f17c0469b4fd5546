package com.talrivel.video.data.models.templates;

/**
 * Film lengths that social networks favour. A length close to one of them is rounded to it.
 */
public enum SocialMarker {
    STORY(15f, 12f, 18f),
    SHORT_CLIP(30f, 25f, 35f),
    POST(60f, 50f, 70f);

    private final float duration;
    private final float from;
    private final float to;

    SocialMarker(float duration, float from, float to) {
        this.duration = duration;
        this.from = from;
        this.to = to;
    }

    /**
     * The marker whose range, ends included, holds the length in seconds, or null.
     */
    public static SocialMarker findByRange(float sec) {
        for (SocialMarker marker : values()) {
            if (sec >= marker.from && sec <= marker.to) {
                return marker;
            }
        }
        return null;
    }

    public float getDuration() {
        return duration;
    }
}
