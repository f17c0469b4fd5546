/*
 * Builds the list of selectable resolutions. Each entry is a VideoQualityEffect wrapped in an
 * ItemEffect.
 */
package com.talrivel.video.data.models.effects;

import com.talrivel.video.R;
import com.utils.VideoResolution;

import java.util.ArrayList;
import java.util.List;

public class VideoQualityEffectFactory {
	private static VideoQualityEffect create(VideoResolution resolution) {
		return new VideoQualityEffect(resolution);
	}

	public static List<IBaseEffect> create() {
		List<IBaseEffect> effects = new ArrayList<>();
		// Each entry gets icon resource 0 and two string resources. The list order is 480p, 720p,
		// 1080p.
		effects.add(new ItemEffect(create(VideoResolution.SD_480p), 0, R.string.quality_480p, R.string.quality_nice));
		effects.add(new ItemEffect(create(VideoResolution.HD_720p), 0, R.string.quality_720p, R.string.quality_good));
		effects.add(new ItemEffect(create(VideoResolution.FullHD_1080p), 0, R.string.quality_1080p, R.string.quality_super));
		return effects;
	}
}
