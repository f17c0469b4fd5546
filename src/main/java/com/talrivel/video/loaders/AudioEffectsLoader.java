/*
 * Loads the audio effects offered for a workspace. In manual mode the full set is returned
 * unchanged; otherwise every NoMusicEffects entry is filtered out and the remaining effects, in
 * their original order, are wrapped in a new AllAudioEffects.
 */
package com.talrivel.video.loaders;

import android.net.Uri;

import com.talrivel.video.data.models.effects.AllAudioEffects;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.effects.NoMusicEffects;
import com.talrivel.video.project.WorkSpace;

import io.reactivex.rxjava3.core.Observable;

public class AudioEffectsLoader extends ContentLoader<WorkSpace, AllAudioEffects> {

    public static final Uri LOADER_URI = ContentLoaderManager.getLoaderUri("audio_effects");

    private final WorkSpace workSpace;

    public AudioEffectsLoader(WorkSpace workSpace) {
        this.workSpace = workSpace;
    }

    @Override
    public AllAudioEffects doLoadInBackground() throws Throwable {
        AllAudioEffects audioEffects = AudioEffectsManager.getAudioEffects();

        if (workSpace.isManualMode()) {
            return audioEffects;
        }

        // The stream flattens one list and then collects it, so blockingGet returns as soon as
        // filtering ends and keeps the work on the loader's worker thread.
        return new AllAudioEffects(Observable
                .just(audioEffects.getEffects())
                .flatMapIterable(list -> list)
                .filter(baseEffect -> !(baseEffect instanceof NoMusicEffects))
                .toList()
                .blockingGet());
    }
}
