/*
 * Tests that suggestion flows turn a full media scan into one stored "Recent days" suggestion with
 * music and a notification, and that the flows set an hourly wake-up alarm. setUp empties the
 * Realm tables and the fake device media store, registers that store as the "media" provider, adds
 * a music track, then waits for the bundled flows to load. yesterday() builds four timed files,
 * stores them in the library and returns them. The first test sends scan events, polls for the
 * suggestion, reruns the check twice against duplicates, then waits for the notification.
 */
package com.talrivel.video.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.talrivel.video.R;
import com.talrivel.video.TestMedia;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.db.processors.SuggestionProcessor;
import com.talrivel.video.loaders.SuggestionFlowsLoader;
import com.utils.executor.EventsController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsAlarmServiceTest {

    /**
     * Gives each test a fresh directory for its clip and photo files, deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws InterruptedException {
        // Rows left by earlier tests in the same process would break the counts asserted below, so
        // both tables start empty.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.where(MediaFile.class).findAll().deleteAllFromRealm();
                r.where(Suggestion.class).findAll().deleteAllFromRealm();
            });
        }
        // The fake store's rows and files are static fields, so they are cleared here before the
        // provider is set up again.
        DeviceMediaStore.rows.clear();
        DeviceMediaStore.files.clear();
        // "media" is the authority of MediaStore content URIs, so the photo URIs built in
        // yesterday() resolve to this provider's rows.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        TestMedia.music("music_upbeat");
        // the bundled flows, a few seconds after the app started
        for (int i = 0; i < 100 && SuggestionFlowsLoader.getInstance().getSuggestionFlows().isEmpty(); i++) {
            // Gives up after 100 waits of 100 ms, about 10 s; if the flows are still empty the
            // tests fail later on their assertions.
            Thread.sleep(100);
        }
    }

    /**
     * The record takes its size from the file on disk and its duration from the metadata; photos
     * are given 0.
     */
    private MediaFile stored(int id, Uri uri, File file, String mimeType, Date created, long durationMs) {
        MediaFile mediaFile = new MediaFile(id, file.getName(), uri.toString(), file.length(), mimeType, created);
        MetaData metaData = new MetaData();
        metaData.setDurationMs(durationMs);
        mediaFile.setMetaData(metaData);
        return mediaFile;
    }

    /**
     * Yesterday morning: a photo, an 8 s video and two more photos, 14 s of film in all.
     */
    private List<MediaFile> yesterday() throws Exception {
        // The calendar starts at now and only the day, hour and minute are set, so seconds and
        // milliseconds keep the current time's values.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -1);
        time.set(Calendar.HOUR_OF_DAY, 10);
        List<MediaFile> files = new ArrayList<>();
        // Index 1 is the video, indexes 0, 2 and 3 photos, five minutes apart: 10:00, 10:05, 10:10
        // and 10:15.
        for (int i = 0; i < 4; i++) {
            time.set(Calendar.MINUTE, 5 * i);
            if (i == 1) {
                // The video is stored under a file URI and gets no device store row.
                File clip = temp.newFile("clip.mp4");
                TestMedia.video(clip, 8000, 1280, 720);
                files.add(stored(1001 + i, Uri.fromFile(clip), clip, "video/mp4", time.getTime(), 8000));
            } else {
                File photo = temp.newFile("photo" + i + ".jpg");
                TestMedia.photo(photo, 640, 480);
                // The photos as the device's MediaStore holds them.
                DeviceMediaStore.add(1001 + i, photo, "image/jpeg", "DCIM/", time.getTimeInMillis() / 1000);
                // Each photo's content URI carries the same id as its device row, so reads go
                // through the fake provider.
                files.add(stored(1001 + i, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1001 + i), photo,
                        "image/jpeg", time.getTime(), 0));
            }
        }
        // The files are in the library before any scan event names them.
        MediaFileProcessor.insertOrUpdate(files);
        return files;
    }

    @Test
    public void fullScanStoresASuggestionOnceAndNotifies() throws Exception {
        List<MediaFile> files = yesterday();

        // a partial scan (picked files) makes no suggestion
        EventsController.sendEvent(new MediaController.MediaContentScannedEvent(files, false));
        // Only the full scan (true) should lead to a suggestion; the loop polls for up to about 10
        // s because it is stored off the test thread.
        EventsController.sendEvent(new MediaController.MediaContentScannedEvent(files, true));
        for (int i = 0; i < 100 && SuggestionProcessor.getAll().isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<Suggestion> suggestions = SuggestionProcessor.findByFlow("recent_days", null, null);
        assertEquals(1, suggestions.size());
        Suggestion suggestion = suggestions.get(0);
        assertEquals("Recent days", suggestion.getName());
        // All four files, photos and video, end up in the suggestion.
        assertEquals(4, suggestion.getContents().size());
        assertTrue(suggestion.getAudioUri().toString().startsWith("android.resource://com.talrivel.video/raw/music_"));

        // the same media again today: no second suggestion
        SuggestionsAlarmService.checkSuggestionFlowsSync(() -> {
        });
        assertEquals(1, SuggestionProcessor.findByFlow("recent_days", null, null).size());
        // nor when the same suggestion was made on an earlier day
        SuggestionProcessor.remove(suggestion);
        // Re-created with a date two days back, so the next check must look beyond today; the
        // unchanged date asserted below shows it was neither replaced nor added again.
        Date twoDaysAgo = new Date(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        suggestion.setCreated(twoDaysAgo);
        SuggestionProcessor.create(suggestion);
        SuggestionsAlarmService.checkSuggestionFlowsSync(() -> {
        });
        suggestions = SuggestionProcessor.findByFlow("recent_days", null, null);
        assertEquals(1, suggestions.size());
        assertEquals(twoDaysAgo, suggestions.get(0).getCreated());

        // no screen is shown, so a notification tells about it once its picture is loaded
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 100 rounds, about 5 s: each runs queued main-thread work, then sleeps so the
        // picture can load.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Recent days", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.new_suggestion_message), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent carries data with the "suggestion" scheme.
        assertEquals("suggestion", shadowOf(notification.contentIntent).getSavedIntent().getData().getScheme());
        // A channel has to exist for the notification to be posted on recent platform versions.
        assertFalse(manager.getNotificationChannels().isEmpty());
    }

    @Test
    public void flowsWakeTheSuggestionCheckEveryHour() {
        SuggestionsAlarmService.addSuggestionEvents(SuggestionFlowsLoader.getInstance().getSuggestionFlows());

        // the flows' next event and the hourly wake-up share one alarm: the hourly one is set last
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> wakeUps = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Compared with ==, so only alarms holding the very PendingIntent object that
            // getWakeupIntent returns are counted.
            if (alarm.operation == WakeupReceiver.getWakeupIntent(SuggestionsAlarmService.class)) wakeUps.add(alarm);
        }
        assertEquals(1, wakeUps.size());
        // A repeating alarm with a one-hour interval.
        assertEquals(DateUtils.HOUR_IN_MILLIS, wakeUps.get(0).interval);
        assertEquals(SuggestionsAlarmService.class.getName(), shadowOf(wakeUps.get(0).operation).getSavedIntent().getAction());
    }
}
