package com.talrivel.video.data.loaders;

import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;
import com.utils.executor.SuspendValue;

/**
 * Singleton that reads when and how the rating prompt shows (RATING_BAR_SETTINGS, a JSON object
 * such as {"enabled": true, "startDelayMs": 60000, "durationMs": 20000, "remindDelayMs": 259200000})
 * from the cloud configuration, or from the bundled one when the cloud gives none. Until then the
 * prompt is off.
 */
public class RatingBarSettingsLoader extends BaseTemplateLoader {

    private static final String RATING_BAR_SETTINGS = "RATING_BAR_SETTINGS";

    private static final SuspendValue<RatingBarSettingsLoader> sInstance = new SuspendValue<>(RatingBarSettingsLoader::new);

    private static volatile Config config = new Config();
    private volatile boolean loaded;

    public static RatingBarSettingsLoader getInstance() {
        return sInstance.get();
    }

    public static Config getConfig() {
        return config;
    }

    private RatingBarSettingsLoader() {
        // Cloud settings first; the bundled ones 3000 ms later if none arrived
        Executor.runInBackgroundAsync(() -> {
            loadSettings(FirebaseRemoteConfigLoader.getInstance(), RATING_BAR_SETTINGS);
            Executor.runInBackgroundAsync(() -> {
                if (!loaded) {
                    Log.w(TAG, "Cloud rating bar settings not found. Load default settings.");
                    loadSettings(DefaultTemplateLoader.getInstance(), RATING_BAR_SETTINGS);
                }
            }, 3000);
        }, 500);
    }

    @Override
    protected void parseSettings(IConfigLoader loader, String json) {
        Config newConfig = ConvertUtils.getGson().fromJson(json, Config.class);
        if (newConfig != null) {
            Log.i(TAG, "Rating bar settings loaded: ", Log.getTag(loader), "; ", newConfig);
            loaded = true;
            config = newConfig;
            EventsController.sendEvent(new OnRatingBarConfigChanged());
        }
    }

    /**
     * When the rating prompt shows, in milliseconds: after startDelayMs, for durationMs, and again
     * remindDelayMs after the user put it off.
     */
    public static class Config {
        private boolean enabled;
        private long startDelayMs;
        private long durationMs;
        private long remindDelayMs;

        public boolean isEnabled() {
            return enabled;
        }

        public long getStartDelay() {
            return startDelayMs;
        }

        public long getDuration() {
            return durationMs;
        }

        public long getRemindDelay() {
            return remindDelayMs;
        }

        @Override
        public String toString() {
            return "Config{enabled=" + enabled + ", startDelayMs=" + startDelayMs + ", durationMs=" + durationMs
                    + ", remindDelayMs=" + remindDelayMs + "}";
        }
    }

    public static class OnRatingBarConfigChanged implements IBroadcastEvent {
    }
}
