/*
 * Replaces Geocoder's methods under Robolectric with lookups in a static list that tests fill
 * through add and clear themselves. isPresent always reports a geocoder.
 */
package com.talrivel.video.services;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The reverse-geocoding service for the tests: every Geocoder answers with the address a test registered for a
 * position (to two decimals), or nothing.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    /**
     * Shared by every Geocoder instance, because the shadowed method reads this static list.
     */
    static final List<Address> addresses = new ArrayList<>();

    static void add(double latitude, double longitude, String country, String adminArea, String city, String place) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryName(country);
        address.setAdminArea(adminArea);
        address.setLocality(city);
        address.setFeatureName(place);
        addresses.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> result = new ArrayList<>();
        for (Address address : addresses) {
            // Matches within 0.01 degrees on both axes, so 48.8566 answers 48.85 but not 48.84.
            // Matches come in registration order, capped at maxResults.
            if (Math.abs(address.getLatitude() - latitude) < 0.01 && Math.abs(address.getLongitude() - longitude) < 0.01
                    && result.size() < maxResults) {
                result.add(address);
            }
        }
        return result;
    }
}
