/*
 * A subtype of AudioEffects. The second constructor rebuilds an existing AudioEffects from its
 * getters, reusing its effect list, icon and title.
 */
package com.talrivel.video.data.models.effects;

import android.net.Uri;

import java.util.List;

public class MyMusicEffects extends AudioEffects {
	public MyMusicEffects(List<IBaseEffect> effects, Uri iconUri, String title) {
		super(effects, iconUri, title);
	}

	public MyMusicEffects(AudioEffects effect) {
		super(effect.getEffects(), effect.getIcon(), effect.getTitle());
	}
}
