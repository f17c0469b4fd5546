/*
 * Robolectric tests of turning a suggestion flow into films. Each test clears the MediaFile table
 * and registers the calm music track. It then writes real photo files dated some days back, stores
 * them, and runs a flow parsed from JSON with a chosen minimum film length. The tests check which
 * day's photos make up the single suggestion, and that short days or a closed schedule produce
 * none.
 */
package com.talrivel.video.controllers.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talrivel.video.TestMedia;
import com.talrivel.video.data.models.templates.SuggestionFlow;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.utils.ConvertUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SuggestionFactoryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Per-test counter; JUnit creates a new instance for each test, so ids restart at 2001.
     */
    private int id = 2000;

    @Before
    public void setUp() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.where(MediaFile.class).findAll().deleteAllFromRealm());
        }
        TestMedia.music("music_calm");
    }

    /**
     * Photos taken daysAgo at 10:00, one every 10 minutes.
     */
    private List<Uri> photos(int daysAgo, int count) throws Exception {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Only the hour is fixed: minutes are set per photo, and the seconds keep their current
        // value. For a count above 6, the minutes pass 59 and the lenient Calendar rolls them into
        // the next hour.
        time.set(Calendar.HOUR_OF_DAY, 10);
        List<MediaFile> files = new ArrayList<>();
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            time.set(Calendar.MINUTE, 10 * i);
            File file = temp.newFile("p" + (++id) + ".jpg");
            uris.add(TestMedia.photo(file, 640, 480));
            // The stored URI is the file URI of the written photo, so suggestion contents can be
            // compared with the URIs returned here.
            MediaFile mediaFile = new MediaFile(id, file.getName(), Uri.fromFile(file).toString(), file.length(), "image/jpeg", time.getTime());
            mediaFile.setMetaData(new MetaData());
            files.add(mediaFile);
        }
        MediaFileProcessor.insertOrUpdate(files);
        return uris;
    }

    private static List<Suggestion> suggest(String flowJson) {
        SuggestionFlow flow = ConvertUtils.getGson().fromJson(flowJson, SuggestionFlow.class);
        List<Suggestion> made = new ArrayList<>();
        // Each suggestion the factory makes is handed to the callback; none gives an empty list.
        SuggestionFactory.tryCreateFromFlow(flow, made::add);
        return made;
    }

    /**
     * The single %d fills minDurationMs; groupBy splits the period by day with no minimum per day.
     */
    private static final String FLOW = "{\"id\": \"days\", \"name\": \"Days\", \"period\": {\"unit\": \"DAY\", \"offset\": -4, \"count\": 4},"
            + " \"minDurationMs\": %d, \"groupBy\": [{\"unit\": \"DAY\", \"minDurationMs\": 0}],"
            + " \"templates\": [{\"audio\": \"android.resource://com.talrivel.video/raw/music_calm\"}]}";

    @Test
    public void theLongestDayInThePeriodMakesTheFilm() throws Exception {
        photos(3, 2);
        Set<Uri> busiestDay = new HashSet<>(photos(2, 4));
        // today is outside the period
        photos(0, 6);

        // At 2 s per photo, three days ago gives 4 s and two days ago 8 s, so only the latter
        // reaches the 6000 ms minimum.
        List<Suggestion> made = suggest(String.format(FLOW, 6000));

        assertEquals(1, made.size());
        Set<Uri> contents = new HashSet<>();
        // Compared as sets, so the order of the contents does not matter.
        for (MediaFile file : made.get(0).getContents()) contents.add(file.getUri());
        assertEquals(busiestDay, contents);
        assertEquals(Uri.parse("android.resource://com.talrivel.video/raw/music_calm"), made.get(0).getAudioUri());
    }

    @Test
    public void tooLittleFilmOrAnIdleScheduleMakesNone() throws Exception {
        photos(2, 4);

        // four photos make 8 s of film
        assertTrue(suggest(String.format(FLOW, 9000)).isEmpty());
        // a flow outside its hours does not run
        assertTrue(suggest(String.format(FLOW, 6000).replace("\"minDurationMs\": 6000,",
                "\"minDurationMs\": 6000, \"schedule\": {\"hourFrom\": 0, \"hourTo\": 0},")).isEmpty());
    }
}
