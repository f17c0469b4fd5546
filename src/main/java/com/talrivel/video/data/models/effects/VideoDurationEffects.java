package com.talrivel.video.data.models.effects;

public class VideoDurationEffects extends GroupEffect {
	/**
	 * Summary form: icon id, title resource and the current duration as text.
	 */
	public VideoDurationEffects(int iconResId, int titleResId, String value) {
		super(iconResId, titleResId, value);
	}
}
