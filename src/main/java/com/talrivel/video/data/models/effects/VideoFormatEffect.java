/*
 * An effect that carries an aspect ratio and a flag recording whether the user chose it.
 */
package com.talrivel.video.data.models.effects;

import com.utils.VideoAspectRatio;

import java.util.Objects;

public class VideoFormatEffect implements IEffect {
	private final VideoAspectRatio aspectRatio;
	private final boolean fromUser;

	public VideoFormatEffect(VideoAspectRatio aspectRatio) {
		this(aspectRatio, false);
	}

	public VideoFormatEffect(VideoAspectRatio aspectRatio, boolean fromUser) {
		this.aspectRatio = aspectRatio;
		this.fromUser = fromUser;
	}

	public boolean isFromUser() {
		return fromUser;
	}

	public VideoAspectRatio getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Equality and hashing use only aspectRatio, so a user-chosen effect and a default one with
	 * the same ratio are equal. Because of the getClass test, a subclass instance is never equal
	 * to this class.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		VideoFormatEffect that = (VideoFormatEffect) o;
		return aspectRatio == that.aspectRatio;
	}

	@Override
	public int hashCode() {
		return Objects.hash(aspectRatio);
	}
}
