/*
 * A GroupEffect for resolution choices. It is built either from a list of items or as a single
 * entry with an icon, a title and a display value.
 */
package com.talrivel.video.data.models.effects;

import java.util.List;

public class VideoQualityEffects extends GroupEffect {
	public VideoQualityEffects(List<IBaseEffect> effects) {
		super(effects);
	}

	public VideoQualityEffects(int iconResId, int titleResId, String value) {
		super(iconResId, titleResId, value);
	}
}
