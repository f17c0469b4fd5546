package com.utils;

/**
 * One place level of a suggestion flow, read from the flow's "locationInfos" JSON, e.g.
 * {"locationType": "CITY", "growLocationTypeFactor": 30, "minHomeDistanceKm": 50}: files are
 * grouped by their place name at locationType, counting only files at least minHomeDistanceKm
 * from home. A further level replaces the group when it holds at least growLocationTypeFactor
 * percent more files.
 */
public class LocationInfo {

    private LocationType locationType;
    private int growLocationTypeFactor;
    private double minHomeDistanceKm;

    public LocationType getLocationType() {
        return locationType;
    }

    /**
     * A percentage.
     */
    public int getGrowLocationTypeFactor() {
        return growLocationTypeFactor;
    }

    public double getMinHomeDistanceKm() {
        return minHomeDistanceKm;
    }

    @Override
    public String toString() {
        return "LocationInfo{locationType=" + locationType + ", growLocationTypeFactor=" + growLocationTypeFactor
                + ", minHomeDistanceKm=" + minHomeDistanceKm + "}";
    }
}
