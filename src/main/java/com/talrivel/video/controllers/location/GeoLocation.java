package com.talrivel.video.controllers.location;

import com.utils.LocationType;
import com.utils.StringUtils;

/**
 * A named place (country, admin area, city, place) with its coordinates.
 */
public class GeoLocation {

    private final String country;
    private final String adminArea;
    private final String city;
    private final String place;
    private final float latitude;
    private final float longitude;

    public GeoLocation(String country, String adminArea, String city, String place, float latitude, float longitude) {
        this.country = country;
        this.adminArea = adminArea;
        this.city = city;
        this.place = place;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The name at this level; WORLD is always "world", as in MetaData.getGeolocation.
     */
    public String get(LocationType locationType) {
        switch (locationType) {
            case COUNTRY:
                return country;
            case ADMIN_AREA:
                return adminArea;
            case CITY:
                return city;
            case PLACE:
                return place;
            case WORLD:
                return "world";
            default:
                return null;
        }
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    /**
     * The same city: equal country, admin area and city names. The place and the coordinates may differ.
     */
    public boolean sameAs(GeoLocation other) {
        return other != null
                && StringUtils.equals(country, other.country)
                && StringUtils.equals(adminArea, other.adminArea)
                && StringUtils.equals(city, other.city);
    }

    @Override
    public String toString() {
        return "GeoLocation{" +
                "country='" + country + '\'' +
                ", adminArea='" + adminArea + '\'' +
                ", city='" + city + '\'' +
                ", place='" + place + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
