/*
 * One Robolectric test of the settings screen. It checks the version line, the feedback item, the
 * rate item and the home button. Before the activity starts, a store activity that handles market
 * links is registered, so the rate intent has a component to resolve to.
 */
package com.talrivel.video.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.talrivel.video.BuildConfig;
import com.talrivel.video.R;
import com.talrivel.video.activities.feedback.FeedbackActivity_;
import com.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheVersionAndOpensTheFeedbackFormAndTheStorePage() {
        PackageUtils.setAppContext(app);
        // Robolectric's package manager starts with no activities, so this component and its VIEW
        // filter for the market scheme are added for the rate link to resolve against.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter storeLinks = new IntentFilter(Intent.ACTION_VIEW);
        storeLinks.addCategory(Intent.CATEGORY_DEFAULT);
        storeLinks.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, storeLinks);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();

        assertEquals(app.getString(R.string.settings_version, BuildConfig.VERSION_NAME),
                ((TextView) settings.findViewById(R.id.text_version)).getText().toString());

        settings.findViewById(R.id.item_feedback).performClick();
        assertEquals(FeedbackActivity_.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.item_rate).performClick();
        // Runs what the rate click posted to the main looper before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(app).getNextStartedActivity();
        // The expected link is the market details page for this app's own package, aimed at the
        // registered store component.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), page.getData());
        assertEquals(store, page.getComponent());

        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }
}
