/*
 * Keeps its speed only in the SpeedInterpolator it owns: the rate getter and setter read and write
 * the interpolator's base speed, and isDefault is decided by the interpolator.
 */
package com.talrivel.video.data.models.effects;

/**
 * The playback speed of a segment; 1 plays the clip as recorded.
 */
public class SpeedEffect implements IEffect {
	private final SpeedInterpolator interpolator = new SpeedInterpolator();

	public float getSpeedRate() {
		return interpolator.getBaseSpeed();
	}

	public void setSpeedRate(float speedRate) {
		interpolator.setBaseSpeed(speedRate);
	}

	public SpeedInterpolator getInterpolator() {
		return interpolator;
	}

	public boolean isDefault() {
		return interpolator.isDefault();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Only the base speed counts here, and Float.compare treats NaN as equal to NaN and 0.0 as
		// different from -0.0.
		return Float.compare(getSpeedRate(), ((SpeedEffect) o).getSpeedRate()) == 0;
	}

	@Override
	public int hashCode() {
		return interpolator.hashCode();
	}

	@Override
	public String toString() {
		return "SpeedEffect{" + getSpeedRate() + "}";
	}
}
