/*
 * A subtype of GroupEffect that adds no behavior and passes its effects, icon and title straight
 * to GroupEffect.
 */
package com.talrivel.video.data.models.effects;

import android.net.Uri;

import java.util.List;

public class NoMusicEffects extends GroupEffect {
	public NoMusicEffects(List<IBaseEffect> effects, Uri iconUri, String title) {
		super(effects, iconUri, title);
	}
}
