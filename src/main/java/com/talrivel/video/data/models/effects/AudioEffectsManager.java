package com.talrivel.video.data.models.effects;

import android.net.Uri;

import com.talrivel.video.data.models.templates.AudioTemplate;
import com.talrivel.video.data.models.templates.BaseTemplates;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.managers.HistoryManager;
import com.utils.Log;
import com.utils.UriUtils;
import com.utils.executor.EventsController;
import com.utils.executor.IBroadcastEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The music list, built from the audio templates that AudioTemplatesLoader reads: one group per
 * template group, in the order the groups first appear, the "no_music" group as NoMusicEffects and
 * the others as genres.
 */
public class AudioEffectsManager {
    private static final String TAG = Log.getTag(AudioEffectsManager.class);
    public static final String NO_MUSIC_GROUP = "no_music";

    private static final Object lock = new Object();
    private static AllAudioEffects audioEffects = new AllAudioEffects(new ArrayList<>());
    private static List<AudioEffect> tracks = new ArrayList<>();

    /**
     * Sent after the music list was rebuilt from new templates.
     */
    public static class OnAudioEffectsLoaded implements IBroadcastEvent {
    }

    /**
     * Rebuilds the music list from the templates, reads when the user first saw each track, and
     * sends OnAudioEffectsLoaded.
     */
    public static void setTemplates(BaseTemplates<AudioTemplate> templates) {
        Map<String, List<AudioTemplate>> groups = new LinkedHashMap<>();
        for (AudioTemplate template : templates) {
            List<AudioTemplate> group = groups.get(template.getGroup());
            if (group == null) {
                groups.put(template.getGroup(), group = new ArrayList<>());
            }
            group.add(template);
        }

        List<IBaseEffect> groupEffects = new ArrayList<>(groups.size());
        List<AudioEffect> newTracks = new ArrayList<>(templates.size());
        for (List<AudioTemplate> group : groups.values()) {
            List<IBaseEffect> items = new ArrayList<>(group.size());
            for (AudioTemplate template : group) {
                AudioEffect track = new AudioEffect(template);
                items.add(track);
                newTracks.add(track);
            }
            AudioTemplate first = group.get(0);
            GroupEffect groupEffect = NO_MUSIC_GROUP.equals(first.getGroup())
                    ? new NoMusicEffects(items, first.getIcon(), first.getGroupName())
                    : new AudioEffects(items, first.getIcon(), first.getGroupName());
            HistoryManager.getAudioEffectsSeenTimes(groupEffect);
            groupEffects.add(groupEffect);
        }

        synchronized (lock) {
            audioEffects = new AllAudioEffects(groupEffects);
            tracks = newTracks;
        }
        Log.i(TAG, "Audio effects: ", newTracks.size(), " in ", groupEffects.size(), " groups");
        EventsController.sendEvent(new OnAudioEffectsLoaded());
    }

    public static AllAudioEffects getAudioEffects() {
        synchronized (lock) {
            return audioEffects;
        }
    }

    /**
     * A random track, never the no-music one; with offlineOnly, only a track bundled with the app or
     * already loaded. Null when there is none.
     */
    public static AudioEffect getRandomAudioEffect(boolean offlineOnly) {
        List<AudioEffect> candidates = new ArrayList<>();
        synchronized (lock) {
            for (AudioEffect track : tracks) {
                if (!NO_MUSIC_GROUP.equals(track.getGroupId()) && (!offlineOnly || isAvailableOffline(track))) {
                    candidates.add(track);
                }
            }
        }
        return candidates.isEmpty() ? null : candidates.get(new Random().nextInt(candidates.size()));
    }

    /**
     * The track with this audio, or null.
     */
    public static AudioEffect findAudioEffect(Uri audioUri) {
        synchronized (lock) {
            for (AudioEffect track : tracks) {
                if (UriUtils.equals(track.getAudioUri(), audioUri)) {
                    return track;
                }
            }
        }
        return null;
    }

    private static boolean isAvailableOffline(AudioEffect track) {
        Uri audioUri = track.getAudioUri();
        return audioUri != null && (ResourceLoader.isAppResource(audioUri)
                || ResourceLoader.isResourceFileExists(ResourceLoader.getResourceFile(audioUri, ResourceType.AUDIO_RESOURCE)));
    }
}
