package com.talrivel.video.data.models.templates;

/**
 * The playback speeds a clip can be given, in the order of the speed slider's positions.
 */
public enum SpeedMarker {
    x0_5(0.5f, "0.5x"),
    x1(1f, "1x"),
    x1_5(1.5f, "1.5x"),
    x2(2f, "2x");

    private final float speed;
    private final String name;

    SpeedMarker(float speed, String name) {
        this.speed = speed;
        this.name = name;
    }

    /**
     * The marker nearest to the speed.
     */
    public static SpeedMarker findBySpeed(float speed) {
        SpeedMarker nearest = x1;
        for (SpeedMarker marker : values()) {
            if (Math.abs(marker.speed - speed) < Math.abs(nearest.speed - speed)) {
                nearest = marker;
            }
        }
        return nearest;
    }

    /**
     * The marker at a slider position; positions outside the slider give the nearest end.
     */
    public static SpeedMarker findByPos(int pos) {
        SpeedMarker[] values = values();
        return values[Math.max(0, Math.min(pos, values.length - 1))];
    }

    public int getPos() {
        return ordinal();
    }

    public float getSpeed() {
        return speed;
    }

    public String getName() {
        return name;
    }
}
