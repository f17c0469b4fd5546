/*
 * A volume interpolator that fades linearly from the base volume to endVolume over the last
 * endDuration of the duration set on VolumeInterpolator. Before the fade it returns the base
 * volume.
 */
package com.talrivel.video.data.models.effects;

import com.utils.Log;

public class SmoothEndVolumeInterpolator extends VolumeInterpolator {
	private static final String TAG = Log.getTag(SmoothEndVolumeInterpolator.class);

	private float endDuration = 0.f;
	private float endVolume = 0.f;

	public SmoothEndVolumeInterpolator(float duration, float volume) {
		endDuration = duration;
		endVolume = volume;
	}

	@Override
	public float getInterpolation(float input) {
		final float endDuration = getEndDuration();
		if (endDuration > 0.f) {
			final float fadeStartTimeMs = getDuration() - endDuration;
			// There is no fade when endDuration is at least the duration. For example, with
			// duration 10, endDuration 2, base 1 and end 0, the fade starts at 8, and input 9
			// gives 1 - 1*(9-8)/2 = 0.5.
			if (fadeStartTimeMs > 0.f && input > fadeStartTimeMs) {
				final float baseVolume = getBaseVolume();
				return baseVolume - (baseVolume - getEndVolume()) * (input - fadeStartTimeMs) / endDuration;
			}
		}
		return super.getInterpolation(input);
	}

	public float getEndDuration() {
		return endDuration;
	}

	public float getEndVolume() {
		return endVolume;
	}
}
