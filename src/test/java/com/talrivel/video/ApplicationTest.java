/*
 * Checks what starting the application sets up under Robolectric: the app context, the service it
 * starts, the wake-up alarm, and the loaders' fallback to bundled configuration. The alarm and the
 * loaders finish in the background, so each is polled until ready or a time limit passes.
 */
package com.talrivel.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.talrivel.video.data.loaders.RatingBarSettingsLoader;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.templates.SuggestionFlow;
import com.talrivel.video.loaders.SuggestionFlowsLoader;
import com.talrivel.video.receivers.AppWakeupReceiver;
import com.talrivel.video.services.AppInstanceService;
import com.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void startWiresTheBackgroundWorkAndLoadsTheBundledConfiguration() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application before the test runs, so startup has
        // already happened here.
        assertTrue(app instanceof MainApplication);
        assertSame(app, PackageUtils.getAppContext());

        // the task watcher service
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, AppInstanceService.class), started.getComponent());

        // the hourly wake-up alarm (armed in the background)
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Polls for up to 50 times 100 ms, 5 s, because the alarm is armed off the main thread.
        for (int i = 0; i < 50 && alarms.getScheduledAlarms().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Compares by identity with the receiver's own PendingIntent.
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation == AppWakeupReceiver.getPendingIntent()));

        // the loaders fall back to the bundled configuration (the cloud has none)
        for (int i = 0; i < 100 && (SuggestionFlowsLoader.getInstance().getSuggestionFlows().isEmpty()
                || AudioEffectsManager.getAudioEffects().getEffects().isEmpty()
                || !RatingBarSettingsLoader.getConfig().isEnabled()); i++) {
            // Waits up to 100 times 100 ms, 10 s, until all three loaders have a configuration.
            Thread.sleep(100);
        }
        // The ids are collected so that a failure message lists the flows actually loaded.
        List<String> flows = new ArrayList<>();
        for (SuggestionFlow flow : SuggestionFlowsLoader.getInstance().getSuggestionFlows()) {
            flows.add(flow.getId());
        }
        assertTrue(flows.toString(), flows.contains("recent_days") && flows.contains("last_week") && flows.contains("last_month"));
        // (the music list is process-wide: a test that sets its own templates may have replaced it)
        assertTrue(AudioEffectsManager.getAudioEffects().getEffects().size() > 0);
        assertTrue(RatingBarSettingsLoader.getConfig().isEnabled());
    }
}
