/*
 * An effect that holds one output resolution. Equality and hashing use that resolution alone.
 */
package com.talrivel.video.data.models.effects;

import com.utils.VideoResolution;

import java.util.Objects;

public class VideoQualityEffect implements IEffect {
	/**
	 * The HD_720p initializer is always overwritten by the only constructor, so passing null
	 * leaves this field null.
	 */
	private VideoResolution videoResolution = VideoResolution.HD_720p;

	public VideoQualityEffect(VideoResolution videoResolution) {
		this.videoResolution = videoResolution;
	}

	public VideoResolution getVideoResolution() {
		return videoResolution;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		VideoQualityEffect that = (VideoQualityEffect) o;
		return videoResolution == that.videoResolution;
	}

	@Override
	public int hashCode() {
		return Objects.hash(videoResolution);
	}
}
