package com.talrivel.video.data.models.templates;

import java.util.ArrayList;

/**
 * Times in seconds, ascending: the beats of a music track or a list of markers.
 */
public class TimeList extends ArrayList<Float> {

    public float getFirst() {
        return get(0);
    }

    public float getLast() {
        return get(size() - 1);
    }

    /**
     * The time closest to value, if it lies within maxDelta of it; otherwise value itself.
     */
    public float findNearest(float value, float maxDelta) {
        float nearest = value;
        float nearestDelta = maxDelta;
        for (Float time : this) {
            float delta = Math.abs(time - value);
            if (delta <= nearestDelta) {
                nearest = time;
                nearestDelta = delta;
            }
        }
        return nearest;
    }
}
