/*
 * Realm object holding media properties read for a MediaFile: rotation, duration in milliseconds,
 * pixel width and height, GPS coordinates and place names at several levels. Coordinates of 0 mean
 * no position: the constructor sets both to 0, and hasGPSLocation requires both to be non-zero.
 * getGeolocation picks one of the place names by LocationType and returns a fixed "world" for the
 * widest level.
 */
package com.talrivel.video.db.entyties;

import com.utils.LocationType;

import io.realm.RealmObject;
import io.realm.com_talrivel_video_db_entyties_MetaDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MetaData extends RealmObject implements com_talrivel_video_db_entyties_MetaDataRealmProxyInterface {

    private int rotation;
    private long duration;
    private int height;
    private int width;

    private float latitude;
    private float longitude;

    private String city;

    private String country;
    private String adminArea;
    private String placeName;

    public MetaData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Explicit zeros make "no position" the starting state that hasGPSLocation checks for.
        setLatitude(0);
        setLongitude(0);
    }

    public long getDurationMs() {
        return realmGet$duration();
    }

    public void setDurationMs(long duration) {
        realmSet$duration(duration);
    }

    public int getRotation() {
        return realmGet$rotation();
    }

    public void setRotation(int rotation) {
        realmSet$rotation(rotation);
    }

    public int getWidth() {
        return realmGet$width();
    }

    public void setWidth(int width) {
        realmSet$width(width);
    }

    public int getHeight() {
        return realmGet$height();
    }

    public void setHeight(int height) {
        realmSet$height(height);
    }

    public float getLatitude() {
        return realmGet$latitude();
    }

    public void setLatitude(float latitude) {
        realmSet$latitude(latitude);
    }

    public float getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(float longitude) {
        realmSet$longitude(longitude);
    }

    public boolean hasGPSLocation() {
        // A point with either coordinate exactly 0 also counts as having no location.
        return realmGet$latitude() != 0 && realmGet$longitude() != 0;
    }

    public boolean hasGeoLocation() {
        // Either a country or a place name is enough; a city or admin area alone does not count.
        return realmGet$country() != null || realmGet$placeName() != null;
    }

    public String getGeolocation(LocationType locationType) {
        // WORLD needs no stored data and always gives the same string, while any LocationType not
        // handled here gives null.
        switch (locationType) {
            case COUNTRY:
                return realmGet$country();
            case ADMIN_AREA:
                return realmGet$adminArea();
            case CITY:
                return realmGet$city();
            case PLACE:
                return realmGet$placeName();
            case WORLD:
                return "world";
            default:
                return null;
        }
    }

    public void setCountry(String country) {
        realmSet$country(country);
    }

    public String getCountry() {
        return realmGet$country();
    }

    public void setAdminArea(String adminArea) {
        realmSet$adminArea(adminArea);
    }

    public String getAdminArea() {
        return realmGet$adminArea();
    }

    public void setCity(String city) {
        realmSet$city(city);
    }

    public String getCity() {
        return realmGet$city();
    }

    public void setPlaceName(String placeName) {
        realmSet$placeName(placeName);
    }

    public String getPlaceName() {
        return realmGet$placeName();
    }

    @Override
    public String toString() {
        // Lists every stored field for logging. Missing place names print as null.
        return "MetaData{" +
                ", duration=" + realmGet$duration() +
                ", rotation=" + realmGet$rotation() +
                ", width=" + realmGet$width() +
                ", height=" + realmGet$height() +
                ", latitude=" + realmGet$latitude() +
                ", longitude=" + realmGet$longitude() +
                ", country=" + realmGet$country() +
                ", adminArea=" + realmGet$adminArea() +
                ", city=" + realmGet$city() +
                ", placeName=" + realmGet$placeName() +
                '}';
    }

    /**
     * These accessors implement the Realm proxy interface. For a managed object, Realm's proxy
     * subclass overrides them, so the public getters and setters read and write the database
     * instead of these fields.
     */
    @Override
    public String realmGet$adminArea() {
        return adminArea;
    }

    @Override
    public String realmGet$city() {
        return city;
    }

    @Override
    public String realmGet$country() {
        return country;
    }

    @Override
    public long realmGet$duration() {
        return duration;
    }

    @Override
    public int realmGet$height() {
        return height;
    }

    @Override
    public float realmGet$latitude() {
        return latitude;
    }

    @Override
    public float realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$placeName() {
        return placeName;
    }

    @Override
    public int realmGet$rotation() {
        return rotation;
    }

    @Override
    public int realmGet$width() {
        return width;
    }

    @Override
    public void realmSet$adminArea(String adminArea) {
        this.adminArea = adminArea;
    }

    @Override
    public void realmSet$city(String city) {
        this.city = city;
    }

    @Override
    public void realmSet$country(String country) {
        this.country = country;
    }

    @Override
    public void realmSet$duration(long duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$height(int height) {
        this.height = height;
    }

    @Override
    public void realmSet$latitude(float latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(float longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$placeName(String placeName) {
        this.placeName = placeName;
    }

    @Override
    public void realmSet$rotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public void realmSet$width(int width) {
        this.width = width;
    }
}
