package com.talrivel.video.controllers.location;

import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's places, derived from the stored media that have place names.
 */
public class GeolocationController {

    /**
     * "Home": the city where most media were taken (on a tie, the one of the newer media), with the place and
     * coordinates of its newest media; null when no media has a place.
     */
    public static GeoLocation getBaseLocation() {
        List<List<GeoLocation>> groups = groupByCity(getMediaLocations());
        List<GeoLocation> largest = null;
        for (List<GeoLocation> group : groups) {
            if (largest == null || group.size() > largest.size()) {
                largest = group;
            }
        }
        return largest != null ? largest.get(0) : null;
    }

    /**
     * The place of the newest media that has one, or null.
     */
    public static GeoLocation getLastLocation() {
        List<GeoLocation> locations = getMediaLocations();
        return locations.isEmpty() ? null : locations.get(0);
    }

    /**
     * One location per city of the media, newest first.
     */
    public static List<GeoLocation> getLocations() {
        List<GeoLocation> result = new ArrayList<>();
        for (List<GeoLocation> group : groupByCity(getMediaLocations())) {
            result.add(group.get(0));
        }
        return result;
    }

    /**
     * The places of the stored media, newest first.
     */
    private static List<GeoLocation> getMediaLocations() {
        List<GeoLocation> result = new ArrayList<>();
        for (MediaFile mediaFile : MediaFileProcessor.allMedia().get()) {
            GeoLocation location = GeolocationHelper.fromMetadata(mediaFile.getMetaData());
            if (location != null) {
                result.add(location);
            }
        }
        return result;
    }

    private static List<List<GeoLocation>> groupByCity(List<GeoLocation> locations) {
        List<List<GeoLocation>> groups = new ArrayList<>();
        for (GeoLocation location : locations) {
            List<GeoLocation> group = null;
            for (List<GeoLocation> candidate : groups) {
                if (candidate.get(0).sameAs(location)) {
                    group = candidate;
                    break;
                }
            }
            if (group == null) {
                group = new ArrayList<>();
                groups.add(group);
            }
            group.add(location);
        }
        return groups;
    }
}
