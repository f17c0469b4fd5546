package com.talrivel.video.data.models.effects;

import java.util.List;

public class VideoFormatEffects extends GroupEffect {
	public VideoFormatEffects(List<IBaseEffect> effects) {
		super(effects);
	}

	/**
	 * Summary form: icon id, title resource and the current format as text.
	 */
	public VideoFormatEffects(int iconResId, int titleResId, String value) {
		super(iconResId, titleResId, value);
	}
}
