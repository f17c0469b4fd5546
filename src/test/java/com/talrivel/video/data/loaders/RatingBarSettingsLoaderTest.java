/*
 * Checks that, with the app context set, the RatingBarSettingsLoader singleton ends up with an
 * enabled config carrying a fixed start delay, duration and remind delay. Loading runs off the
 * test thread, so the test polls the config until it is enabled or time runs out.
 */
package com.talrivel.video.data.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingBarSettingsLoaderTest {

    @Test
    public void bundledSettingsTakeOverWhenTheCloudHasNone() throws InterruptedException {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        // The loader is a process-wide singleton: it may have loaded already for an earlier test.
        RatingBarSettingsLoader.getInstance();
        // Polls up to 100 times at 100 ms, about 10 s at most, and leaves as soon as the config is
        // enabled.
        for (int i = 0; i < 100 && !RatingBarSettingsLoader.getConfig().isEnabled(); i++) {
            Thread.sleep(100);
        }

        RatingBarSettingsLoader.Config config = RatingBarSettingsLoader.getConfig();
        assertTrue(config.isEnabled());
        // The expected values in ms are 1 minute, 20 s and 3 days (3 × 24 × 3600 × 1000 =
        // 259,200,000).
        assertEquals(60_000, config.getStartDelay());
        assertEquals(20_000, config.getDuration());
        assertEquals(259_200_000, config.getRemindDelay());
    }
}
