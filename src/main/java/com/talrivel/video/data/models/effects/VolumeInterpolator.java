/*
 * A constant-volume interpolator that returns baseVolume, 0 by default, for every input. The
 * duration is stored for subclasses such as SmoothEndVolumeInterpolator but is not used here.
 */
package com.talrivel.video.data.models.effects;

import com.utils.EffectInterpolator;
import com.utils.StoreType;

@StoreType
public class VolumeInterpolator implements EffectInterpolator {
	public static final float DEFAULT_VOLUME = 0.f;

	private float baseVolume = DEFAULT_VOLUME;
	private float duration;

	public VolumeInterpolator() {}

	@Override
	public float getInterpolation(float input) {
		return baseVolume;
	}

	public float getBaseVolume() {
		return baseVolume;
	}

	public void setBaseVolume(float baseVolume) {
		this.baseVolume = baseVolume;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public float getDuration() {
		return duration;
	}

	@Override
	public int hashCode() {
		// The hash uses only the volume: 0.0 and -0.0 both give 0, and any other volume gives its
		// float bits. The duration is not part of the hash.
		float result = baseVolume;
		return result != 0 ? Float.floatToIntBits(result) : 0;
	}
}
