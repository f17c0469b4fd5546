package com.talrivel.video.controllers.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.utils.LocationInfo;
import com.utils.LocationType;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Place names of media: reverse geocoding of their GPS position, and grouping by place.
 */
public class GeolocationHelper {
    private static final String TAG = Log.getTag(GeolocationHelper.class);

    /**
     * Fills the place names of metadata that has a GPS position but no place yet, from the Geocoder (a network
     * service). True when names were set; false when there was nothing to do or the lookup failed (for example
     * offline).
     */
    public static boolean updateMetadata(MetaData metaData) {
        if (metaData == null || !metaData.hasGPSLocation() || metaData.hasGeoLocation() || !Geocoder.isPresent()) {
            return false;
        }
        try {
            List<Address> addresses = new Geocoder(PackageUtils.getAppContext(), Locale.getDefault())
                    .getFromLocation(metaData.getLatitude(), metaData.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return false;
            }
            Address address = addresses.get(0);
            metaData.setCountry(address.getCountryName());
            metaData.setAdminArea(address.getAdminArea());
            metaData.setCity(address.getLocality());
            metaData.setPlaceName(address.getFeatureName());
            return metaData.hasGeoLocation();
        } catch (Exception e) {
            Log.w(TAG, "Geocoder failed: ", e.getMessage());
            return false;
        }
    }

    /**
     * The place of the metadata, or null when it has no place names.
     */
    public static GeoLocation fromMetadata(MetaData metaData) {
        if (!metaData.hasGeoLocation()) {
            return null;
        }
        return new GeoLocation(metaData.getCountry(), metaData.getAdminArea(), metaData.getCity(), metaData.getPlaceName(),
                metaData.getLatitude(), metaData.getLongitude());
    }

    /**
     * Copies the place names and coordinates into the metadata. False when geoLocation is null.
     */
    public static boolean trySetGeoLocation(MetaData metaData, GeoLocation geoLocation) {
        if (geoLocation == null) {
            return false;
        }
        metaData.setCountry(geoLocation.get(LocationType.COUNTRY));
        metaData.setAdminArea(geoLocation.get(LocationType.ADMIN_AREA));
        metaData.setCity(geoLocation.get(LocationType.CITY));
        metaData.setPlaceName(geoLocation.get(LocationType.PLACE));
        metaData.setLatitude(geoLocation.getLatitude());
        metaData.setLongitude(geoLocation.getLongitude());
        return true;
    }

    /**
     * The files with a GPS position at least locationInfo's minimum distance (km) from home.
     */
    public static List<MediaFile> filterByHomeDistance(List<MediaFile> mediaFiles, LocationInfo locationInfo, GeoLocation baseLocation) {
        List<MediaFile> result = new ArrayList<>();
        for (MediaFile mediaFile : mediaFiles) {
            MetaData metaData = mediaFile.getMetaData();
            if (metaData.hasGPSLocation()) {
                float[] distance = new float[1];
                Location.distanceBetween(baseLocation.getLatitude(), baseLocation.getLongitude(),
                        metaData.getLatitude(), metaData.getLongitude(), distance);
                if (distance[0] / 1000f >= locationInfo.getMinHomeDistanceKm()) {
                    result.add(mediaFile);
                }
            }
        }
        return result;
    }

    /**
     * The files grouped by their place name at locationInfo's level, in order of first appearance; files without a
     * name at that level are left out.
     */
    public static Map<String, List<MediaFile>> getLocationMap(List<MediaFile> mediaFiles, LocationInfo locationInfo, GeoLocation baseLocation) {
        Map<String, List<MediaFile>> result = new LinkedHashMap<>();
        for (MediaFile mediaFile : mediaFiles) {
            String name = mediaFile.getMetaData().getGeolocation(locationInfo.getLocationType());
            if (StringUtils.isNotEmpty(name)) {
                result.computeIfAbsent(name, key -> new ArrayList<>()).add(mediaFile);
            }
        }
        return result;
    }

    /**
     * The place of the largest group (the first one on a tie), or null when there is none.
     */
    public static GeoLocation getMaxLocation(Map<String, List<MediaFile>> locationMap, LocationInfo locationInfo) {
        List<MediaFile> largest = null;
        for (List<MediaFile> group : locationMap.values()) {
            if (largest == null || group.size() > largest.size()) {
                largest = group;
            }
        }
        return largest != null ? fromMetadata(largest.get(0).getMetaData()) : null;
    }
}
