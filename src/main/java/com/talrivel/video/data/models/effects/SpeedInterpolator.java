/*
 * Stores playback speed as one factor that converts between output time and source time.
 */
package com.talrivel.video.data.models.effects;

import com.utils.ConvertUtils;
import com.utils.EffectInterpolator;
import com.utils.StoreType;

@StoreType
public class SpeedInterpolator implements EffectInterpolator {
	private float baseSpeed = 1.f;

	@SuppressWarnings("unused")
	public SpeedInterpolator() {}

	@Override
	public float getInterpolation(float input) {
		return input / baseSpeed;
	}

	public void setBaseSpeed(float baseSpeed) {
		this.baseSpeed = baseSpeed;
	}

	public float getBaseSpeed() {
		return baseSpeed;
	}

	/**
	 * calcSrcDuration multiplies by the speed and calcDuration divides by it. For example, at
	 * speed 2 a 10 s span (10,000,000 us) needs 20 s of source and plays in 5 s.
	 */
	public long calcSrcDuration(long duration) {
		return ConvertUtils.secToUs(ConvertUtils.usToSec(duration) * baseSpeed);
	}

	public long calcDuration(long srcDuration) {
		return ConvertUtils.secToUs(ConvertUtils.usToSec(srcDuration) / baseSpeed);
	}

	public boolean isDefault() {
		return getBaseSpeed() == 1.f;
	}

	@Override
	public int hashCode() {
		// A speed of 0.0 or -0.0 hashes to 0, because -0.0f != 0 is false. Any other speed hashes
		// to its float bits.
		float result = baseSpeed;
		return result != 0 ? Float.floatToIntBits(result) : 0;
	}
}
