package io.realm;

/**
 * Stand-in for the interface that Realm's annotation processor generates for {@code MetaData}: the field accessors that the
 * entity implements and that the generated proxy would override.
 */
public interface com_talrivel_video_db_entyties_MetaDataRealmProxyInterface {
    String realmGet$adminArea();

    void realmSet$adminArea(String value);

    String realmGet$city();

    void realmSet$city(String value);

    String realmGet$country();

    void realmSet$country(String value);

    long realmGet$duration();

    void realmSet$duration(long value);

    int realmGet$height();

    void realmSet$height(int value);

    float realmGet$latitude();

    void realmSet$latitude(float value);

    float realmGet$longitude();

    void realmSet$longitude(float value);

    String realmGet$placeName();

    void realmSet$placeName(String value);

    int realmGet$rotation();

    void realmSet$rotation(int value);

    int realmGet$width();

    void realmSet$width(int value);
}
