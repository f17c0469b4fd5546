package com.talrivel.video.data.models.templates;

import java.util.HashMap;

/**
 * Named time lists of a music track, read from its beats file as {"END_POINTS": [15.0, 30.5]}.
 */
public class Markers extends HashMap<Markers.MarkerType, TimeList> {

    public enum MarkerType {
        /**
         * Times where the music comes to a natural end, so a film can stop there.
         */
        END_POINTS
    }

    public TimeList getMarkersByType(MarkerType type) {
        return get(type);
    }
}
