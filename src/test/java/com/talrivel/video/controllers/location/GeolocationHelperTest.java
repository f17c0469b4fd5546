/*
 * One Robolectric test of home and trip detection over six French clips: three in Paris, two in
 * Lyon and one in Versailles. It expects Paris as the base location, Versailles as the last, and
 * three distinct locations. With a 50 km minimum, only the Lyon clips count as away from home, and
 * they form the single group.
 */
package com.talrivel.video.controllers.location;

import static org.junit.Assert.assertEquals;

import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.LocationInfo;
import com.utils.LocationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GeolocationHelperTest {

    @Before
    public void setUp() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.where(MediaFile.class).findAll().deleteAllFromRealm());
        }
        MediaFileProcessor.insertOrUpdate(Arrays.asList(
                file(1, "Paris", 48.86f, 2.35f), file(2, "Paris", 48.85f, 2.34f), file(3, "Paris", 48.87f, 2.33f),
                file(4, "Lyon", 45.76f, 4.84f), file(5, "Lyon", 45.75f, 4.85f), file(6, "Versailles", 48.80f, 2.13f)));
    }

    @Test
    public void homeIsTheCityWithTheMostMediaAndTripsAreGroupedAwayFromIt() {
        GeoLocation home = GeolocationController.getBaseLocation();
        assertEquals("Paris", home.get(LocationType.CITY));
        assertEquals("Versailles", GeolocationController.getLastLocation().get(LocationType.CITY));
        assertEquals(3, GeolocationController.getLocations().size());

        // Built through the app's Gson so that the field names match its JSON form; the city level
        // is used with a 50 km minimum distance from home.
        LocationInfo city = ConvertUtils.getGson().fromJson("{\"locationType\":\"CITY\",\"minHomeDistanceKm\":50}", LocationInfo.class);
        List<MediaFile> away = GeolocationHelper.filterByHomeDistance(MediaFileProcessor.allMedia().get(), city, home);
        // Versailles lies inside 50 km of Paris and drops out, leaving the Lyon ids, which are
        // expected in the order 5 then 4.
        assertEquals(Arrays.asList(5, 4), ArrayUtils.convert(away, MediaFile::getId));
        Map<String, List<MediaFile>> groups = GeolocationHelper.getLocationMap(away, city, home);
        assertEquals(Collections.singleton("Lyon"), groups.keySet());
        assertEquals("Lyon", GeolocationHelper.getMaxLocation(groups, city).get(LocationType.CITY));
    }

    private static MediaFile file(int id, String city, float latitude, float longitude) {
        // The date is id seconds after the epoch, so a higher id is a later clip; file 6, in
        // Versailles, is the newest.
        MediaFile file = new MediaFile(id, "clip" + id + ".mp4", "file:///sdcard/DCIM/clip" + id + ".mp4", 100, "video/mp4", new Date(id * 1000L));
        MetaData metaData = new MetaData();
        metaData.setCountry("France");
        metaData.setCity(city);
        metaData.setLatitude(latitude);
        metaData.setLongitude(longitude);
        file.setMetaData(metaData);
        return file;
    }
}
