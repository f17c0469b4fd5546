package com.talrivel.video.data.models.effects;

import android.net.Uri;

import java.util.List;

/**
 * One music genre: its tracks, with the genre's icon and name.
 */
public class AudioEffects extends GroupEffect {
    public AudioEffects(List<IBaseEffect> effects, Uri iconUri, String title) {
        super(effects, iconUri, title);
    }
}
