package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talrivel.video.data.models.effects.SpeedInterpolator;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared Gson that writes and reads projects and suggestion flows, and the conversions that
 * the timeline and the speed effect rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertUtilsTest {

    /** A model as the project's are: an interpolator held by its interface, a Uri and a File. */
    static class Holder {
        EffectInterpolator interpolator;
        Uri uri;
        File folder;
    }

    @Test
    public void gsonRoundTripsStoreTypeFieldUriAndFile() {
        SpeedInterpolator speed = new SpeedInterpolator();
        speed.setBaseSpeed(2f);
        Holder holder = new Holder();
        holder.interpolator = speed;
        holder.uri = Uri.parse("content://media/external/video/media/7");
        holder.folder = new File("/data/projects/p1");

        String json = ConvertUtils.getGson().toJson(holder);
        assertTrue(json, json.contains("\"@type\":\"" + SpeedInterpolator.class.getName() + "\""));

        Holder back = ConvertUtils.getGson().fromJson(json, Holder.class);
        assertEquals(SpeedInterpolator.class, back.interpolator.getClass());
        assertEquals(2f, ((SpeedInterpolator) back.interpolator).getBaseSpeed(), 0f);
        assertEquals(holder.uri, back.uri);
        assertEquals(holder.folder, back.folder);
    }

    @Test
    public void conversionsRoundAndFallBack() {
        // 1 s at speed 0.9 reads 0.9 s: 899999.98 us in float, which must round, not truncate.
        SpeedInterpolator speed = new SpeedInterpolator();
        speed.setBaseSpeed(0.9f);
        assertEquals(900_000L, speed.calcSrcDuration(1_000_000L));

        // The timeline measures its labels as "00:00".
        assertEquals("00:00", ConvertUtils.formatDuration(999));
        assertEquals("01:01", ConvertUtils.formatDuration(61_999));
        assertEquals("1:00:05", ConvertUtils.formatDuration(TimeUnit.SECONDS.toMillis(3605)));

        assertEquals(TimeUnit.SECONDS, ConvertUtils.getEnumByInt(TimeUnit.class, 3));
        assertNull(ConvertUtils.getEnumByInt(TimeUnit.class, 7));
        assertEquals(TimeUnit.DAYS, ConvertUtils.getEnumByInt(TimeUnit.class, -1, TimeUnit.DAYS));

        assertEquals(0, ConvertUtils.getPercent(5, 0));
        assertEquals(150, ConvertUtils.getPercent(3, 2));
        assertEquals(0, ConvertUtils.parseInt(null));
        assertEquals(0, ConvertUtils.parseInt("12x"));
        assertEquals(-1L, ConvertUtils.strToLong("", -1L));
    }
}
