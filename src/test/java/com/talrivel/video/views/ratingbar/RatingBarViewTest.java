package com.talrivel.video.views.ratingbar;

import static com.talrivel.video.MainLooper.runFor;
import static com.talrivel.video.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talrivel.video.R;
import com.talrivel.video.TestMedia;
import com.talrivel.video.activities.feedback.FeedbackActivity_;
import com.talrivel.video.activities.main.MainActivity_;
import com.talrivel.video.data.loaders.RatingBarSettingsLoader;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.services.MediaController;
import com.utils.PackageUtils;
import com.utils.PreferencesUtils;
import com.utils.ViewUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The rating prompt of the home screen, over a library with one film (the prompt shows only over
 * the film list), with the bundled settings: after 60 s, for 20 s, again 3 days after being put
 * off. The prompt's package is instrumented so that its wall clock is the host's clock, which the
 * tests run on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.talrivel.video.views.ratingbar")
public class RatingBarViewTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File clip;
    private MainActivity_ home;
    private RatingBarView prompt;

    @Before
    public void setUp() throws Exception {
        // The start delay counts from the prompt's first use in the process: now, at the start of
        // the clock (the later idling puts it long past).
        RatingBarView.checkStartTime();
        PackageUtils.setAppContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The settings are the bundled ones, which the loader takes a few (real) seconds to fall
        // back to; it may have loaded them for an earlier test already.
        RatingBarSettingsLoader.getInstance();
        for (int i = 0; i < 100 && !RatingBarSettingsLoader.getConfig().isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(RatingBarSettingsLoader.getConfig().isEnabled());
        // The prompt's state lives in its preferences (it reads them back when it is made): a
        // user who has not been asked yet.
        prefs().edit()
                .putLong("RATING_PREFS_NEXT_START_TIME", -1)
                .putBoolean("RATING_PREFS_NEED_SHOW_AGAIN", true)
                .putBoolean("RATING_PREFS_NEXT_START_LIKE_PAGE", false)
                .commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));

        clip = temp.newFile("beach.mp4");
        TestMedia.video(clip, 4000, 640, 360);
        scanned();
        WorkSpace film = WorkSpaceManager.createWorkSpace(Arrays.asList(Uri.fromFile(clip)));
        WorkSpaceManager.write(film);

        home = Robolectric.buildActivity(MainActivity_.class).setup().get();
        prompt = home.findViewById(R.id.rating_bar);
        runFor(Duration.ofSeconds(2));
        assertTrue(ViewUtils.isVisible(home.findViewById(R.id.content_layout)));
    }

    @Test
    public void showsAfterTheStartDelayForItsDurationThenWaitsForTheReminder() {
        idle(Duration.ofSeconds(50));
        assertFalse(ViewUtils.isVisible(prompt));
        idle(Duration.ofSeconds(10));
        assertTrue(ViewUtils.isVisible(prompt));
        assertTrue(ViewUtils.isVisible(prompt.frame1));
        assertFalse(ViewUtils.isVisible(prompt.frame2));

        // Left alone, it goes after 20 s and comes back only after the reminder delay.
        idle(Duration.ofSeconds(21));
        assertFalse(ViewUtils.isVisible(prompt));
        // (It went a little before now: it had shown a little before the 60 s above.)
        long remindAt = SystemClock.uptimeMillis() + TimeUnit.DAYS.toMillis(3);
        assertEquals(remindAt, prefs().getLong("RATING_PREFS_NEXT_START_TIME", 0), 5000);
        prompt.resume();
        idle(Duration.ofSeconds(61));
        assertFalse(ViewUtils.isVisible(prompt));
    }

    @Test
    public void highRatingsLeadToTheStoreLowOnesToFeedbackAndCloseMeansLater() {
        // A store app that opens app pages.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter storeLinks = new IntentFilter(Intent.ACTION_VIEW);
        storeLinks.addCategory(Intent.CATEGORY_DEFAULT);
        storeLinks.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, storeLinks);

        // Five stars: the like page, whose button opens the store; not asked again.
        showPrompt();
        rate(5);
        assertTrue(ViewUtils.isVisible(prompt.frame2));
        assertEquals(app.getString(R.string.rating_bar_frame2_text1), prompt.text21.getText().toString());
        prompt.btnPositive.performClick();
        runFor(Duration.ofSeconds(1));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), page.getData());
        assertEquals("com.android.vending", page.getComponent().getPackageName());
        assertFalse(ViewUtils.isVisible(prompt));
        assertFalse(prefs().getBoolean("RATING_PREFS_NEED_SHOW_AGAIN", true));

        // Two stars: the sad page, whose button opens the feedback form.
        askAgain();
        rate(2);
        assertEquals(app.getString(R.string.rating_bar_frame3_text1), prompt.text21.getText().toString());
        assertEquals(app.getString(R.string.rating_bar_frame3_button_positive), prompt.btnPositive.getText().toString());
        prompt.btnPositive.performClick();
        runFor(Duration.ofSeconds(1));
        assertEquals(FeedbackActivity_.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ViewUtils.isVisible(prompt));

        // Closed at once: put off until the reminder.
        askAgain();
        prompt.findViewById(R.id.imageCancel).performClick();
        runFor(Duration.ofSeconds(1));
        assertFalse(ViewUtils.isVisible(prompt));
        assertTrue(prefs().getBoolean("RATING_PREFS_NEED_SHOW_AGAIN", false));
        assertEquals(SystemClock.uptimeMillis() + TimeUnit.DAYS.toMillis(3), prefs().getLong("RATING_PREFS_NEXT_START_TIME", 0), 2000);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * The device has just been scanned (so the home screen starts no scan), and the library holds
     * the clip.
     */
    private void scanned() {
        MediaController.startScan();
        MediaFileProcessor.insertOrUpdate(Arrays.asList(new MediaFile(clip)));
    }

    private void showPrompt() {
        idle(Duration.ofSeconds(61));
        assertTrue(ViewUtils.isVisible(prompt));
    }

    /**
     * A prompt made anew (as on the next start of the home screen) for a user not asked yet.
     */
    private void askAgain() {
        prefs().edit()
                .putLong("RATING_PREFS_NEXT_START_TIME", -1)
                .putBoolean("RATING_PREFS_NEED_SHOW_AGAIN", true)
                .putBoolean("RATING_PREFS_NEXT_START_LIKE_PAGE", false)
                .commit();
        scanned();
        home = Robolectric.buildActivity(MainActivity_.class).setup().get();
        prompt = home.findViewById(R.id.rating_bar);
        runFor(Duration.ofSeconds(2));
        showPrompt();
        assertTrue(ViewUtils.isVisible(prompt.frame1));
    }

    /**
     * The user's finger on the star of that number; the prompt answers once the stars have been
     * still for a second.
     */
    private void rate(int stars) {
        JamRatingBar bar = prompt.jamRatingBar;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / bar.getNumStars();
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(stars, bar.getRating(), 0f);
        runFor(Duration.ofMillis(1200));
    }

    /**
     * The main thread's clock on by that much at once: the prompt's timers are all it runs on.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static SharedPreferences prefs() {
        return PreferencesUtils.getSharedPreferences("ratingbar");
    }
}
