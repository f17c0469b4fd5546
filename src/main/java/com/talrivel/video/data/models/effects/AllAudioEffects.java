package com.talrivel.video.data.models.effects;

import java.util.List;

/**
 * The whole music list: the no-music group followed by the genres.
 */
public class AllAudioEffects extends GroupEffect {
    public AllAudioEffects(List<IBaseEffect> effects) {
        super(effects);
    }
}
