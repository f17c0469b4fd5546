package com.talrivel.video.data.models.effects;

/**
 * The sound level of a segment, 0 (silent, the default) to 1, over the segment's duration in
 * seconds. A fading interpolator lowers the level over the last seconds.
 */
public class VolumeEffect implements IEffect {
	private final VolumeInterpolator interpolator;

	public VolumeEffect() {
		this(new VolumeInterpolator());
	}

	public VolumeEffect(VolumeInterpolator interpolator) {
		this.interpolator = interpolator;
	}

	public VolumeEffect setVolume(float volume) {
		interpolator.setBaseVolume(volume);
		return this;
	}

	public float getVolume() {
		return interpolator.getBaseVolume();
	}

	public void setDuration(float durationSec) {
		interpolator.setDuration(durationSec);
	}

	public VolumeInterpolator getInterpolator() {
		return interpolator;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		VolumeEffect that = (VolumeEffect) o;
		return Float.compare(getVolume(), that.getVolume()) == 0
				&& Float.compare(interpolator.getDuration(), that.interpolator.getDuration()) == 0;
	}

	@Override
	public int hashCode() {
		return interpolator.hashCode();
	}

	@Override
	public String toString() {
		return "VolumeEffect{" + getVolume() + "}";
	}
}
