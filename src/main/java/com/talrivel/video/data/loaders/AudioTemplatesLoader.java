/*
 * Loads the music track list from a config key and hands it to AudioEffectsManager, then
 * broadcasts OnAudioTemplatesLoaded. The constructor waits 500 ms and reads from the remote config
 * source. That read can block while the fetch is awaited. It then schedules a bundled-resource
 * read 3000 ms later, which runs only if no list was accepted. Both reads go through loadSettings,
 * which calls parseSettings.
 */
package com.talrivel.video.data.loaders;

import com.google.gson.reflect.TypeToken;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.templates.AudioTemplate;
import com.talrivel.video.data.models.templates.BaseTemplates;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;
import com.utils.executor.SuspendValue;

/**
 * Singleton that reads the music tracks (AUDIO_TEMPLATES, a JSON array of AudioTemplate) from the
 * cloud configuration, or from the bundled one when the cloud gives none, and hands them to
 * AudioEffectsManager.
 */
public class AudioTemplatesLoader extends BaseTemplateLoader {

    private static final String AUDIO_TEMPLATES = "AUDIO_TEMPLATES";

    private static final SuspendValue<AudioTemplatesLoader> sInstance = new SuspendValue<>(AudioTemplatesLoader::new);

    public static AudioTemplatesLoader getInstance() {
        return sInstance.get();
    }

    /**
     * Written by parseSettings and read by the later fallback task, which may run on another
     * thread, hence volatile.
     */
    private volatile boolean loaded;

    private AudioTemplatesLoader() {
        // Cloud templates first; the bundled ones 3000 ms later if none arrived
        Executor.runInBackgroundAsync(() -> {
            loadSettings(FirebaseRemoteConfigLoader.getInstance(), AUDIO_TEMPLATES);
            // The fallback is scheduled only once the cloud read returns, so its 3000 ms count
            // from then, not from construction.
            Executor.runInBackgroundAsync(() -> {
                if (!loaded) {
                    Log.w(TAG, "Cloud audio templates not found. Load default templates.");
                    loadSettings(DefaultTemplateLoader.getInstance(), AUDIO_TEMPLATES);
                }
            }, 3000);
        }, 500);
    }

    @Override
    protected void parseSettings(IConfigLoader loader, String json) {
        BaseTemplates<AudioTemplate> templates = ConvertUtils.getGson().fromJson(json,
                new TypeToken<BaseTemplates<AudioTemplate>>() {}.getType());
        // A null or empty result leaves loaded false and sends nothing, so the bundled templates
        // are still tried.
        if (templates != null && !templates.isEmpty()) {
            Log.i(TAG, "Audio templates loaded: ", Log.getTag(loader), "; count=", templates.size());
            loaded = true;
            AudioEffectsManager.setTemplates(templates);
            // Sent after AudioEffectsManager holds the new list, so listeners see it.
            EventsController.sendEvent(new OnAudioTemplatesLoaded());
        }
    }

    public static class OnAudioTemplatesLoaded implements IBroadcastEvent {
    }
}
