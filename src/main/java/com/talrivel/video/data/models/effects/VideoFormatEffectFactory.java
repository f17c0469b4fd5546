/*
 * Builds the list of selectable formats. Each entry is a VideoFormatEffect wrapped in an
 * ItemEffect together with an icon resource and a title resource.
 */
package com.talrivel.video.data.models.effects;

import com.talrivel.video.R;
import com.utils.VideoAspectRatio;

import java.util.ArrayList;
import java.util.List;

public class VideoFormatEffectFactory {
	/**
	 * Every effect built here has fromUser set to true.
	 */
	private static VideoFormatEffect create(VideoAspectRatio format) {
		return new VideoFormatEffect(format, true);
	}

	public static List<IBaseEffect> create() {
		List<IBaseEffect> effects = new ArrayList<>();
		// The list order is 1:1, 16:9, 9:16.
		effects.add(new ItemEffect(create(VideoAspectRatio.ASPECT_RATIO_1x1), R.drawable.ic_square, R.string.format_1_1));
		effects.add(new ItemEffect(create(VideoAspectRatio.ASPECT_RATIO_16x9), R.drawable.ic_cinema, R.string.format_16_9));
		effects.add(new ItemEffect(create(VideoAspectRatio.ASPECT_RATIO_9x16), R.drawable.ic_square, R.string.format_9_16));
		return effects;
	}
}
