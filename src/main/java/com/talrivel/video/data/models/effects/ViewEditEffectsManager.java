/*
 * Builds settings groups from a WorkSpace. One group summarizes the current format, quality and
 * target duration. The other two methods build the full choice lists from the format and quality
 * factories.
 */
package com.talrivel.video.data.models.effects;

import com.talrivel.video.R;
import com.talrivel.video.project.WorkSpace;
import com.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewEditEffectsManager {
	public static GroupEffect createViewEditFilters(WorkSpace ws) {
		List<IBaseEffect> effects = new ArrayList<>();

		// The current values are shown through toString and ConvertUtils.formatDuration.
		effects.add(new VideoFormatEffects(0, R.string.format, ws.getVideoFormatEffect().getAspectRatio().toString()));
		effects.add(new VideoQualityEffects(0, R.string.quality, ws.getVideoQualityEffect().getVideoResolution().toString()));

		// In manual mode the duration entry is left out, so the group holds two entries instead of
		// three.
		if (!ws.isManualMode()) {
			effects.add(new VideoDurationEffects(0, R.string.duration, ConvertUtils.formatDuration(ws.getTargetDurationMs())));
		}

		return new GroupEffect(effects);
	}

	public static VideoFormatEffects createVideoFormatEffects() {
		return new VideoFormatEffects(VideoFormatEffectFactory.create());
	}

	public static VideoQualityEffects createVideoQualityEffects() {
		return new VideoQualityEffects(VideoQualityEffectFactory.create());
	}
}
