/*
 * Records when audio effects were first seen and picks which social sharing buttons to show, with
 * HistoryProcessor as the store. After init, each OnAudioEffectsLoaded event runs a check that
 * seeds seen times through updateSeenTimeFirst when getHistoryInfosCount(0) returns zero.
 */
package com.talrivel.video.managers;

import androidx.annotation.NonNull;

import com.talrivel.video.controllers.social.HistoryInfoFactory;
import com.talrivel.video.data.models.effects.AllAudioEffects;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.effects.ItemEffect;
import com.talrivel.video.data.models.social.SocialAppType;
import com.talrivel.video.db.entyties.HistoryInfo;
import com.talrivel.video.db.processors.HistoryProcessor;
import com.utils.ArrayUtils;
import com.utils.Log;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;

import io.realm.Sort;

import java.util.List;

public class HistoryManager {

	private static final String TAG = Log.getTag(HistoryManager.class);

	public static void init() {
		Log.i(TAG, "init");
		EventsController.onReceiveEventAsync(AudioEffectsManager.OnAudioEffectsLoaded.class, event -> {
			checkAudioEffectsFirstHandle(AudioEffectsManager.getAudioEffects());
		});
	}

	public static void getAudioEffectsSeenTimes(@NonNull IGroupEffect effect) {
		// Each entry is reduced to an AudioEffect, either the entry itself or the effect inside an
		// ItemEffect, and other entries map to null. Each AudioEffect then has its seen time read
		// from HistoryProcessor.
		ArrayUtils.forEach(ArrayUtils.convert(
				effect.getEffects(),
				item -> Executor.getWhen(item, AudioEffect.class)
						.ifCast(ItemEffect.class, itemEffect -> (itemEffect.getEffect() instanceof AudioEffect ? itemEffect.getEffect() : null))
						.ifCast(AudioEffect.class, audioEffect -> audioEffect)
						.getElse(() -> null)
		), audio -> audio.setSeenTimeMs(HistoryProcessor.getEffectSeenTimeMs(audio)));
	}

	public static void tryUpdateSeenTime(@NonNull AudioEffect effect) {
		// Zero means not seen yet. The in-memory time is set at once, so repeated calls skip this
		// block, and the store is updated in the background.
		if (effect.getSeenTimeMs() == 0L) {
			effect.setSeenTimeMs(System.currentTimeMillis());
			Executor.runInBackground(() -> HistoryProcessor.updateSeenTimeIfNotExists(effect));
		}
	}

	public static void checkAudioEffectsFirstHandle(AllAudioEffects effects) {
		if (HistoryProcessor.getHistoryInfosCount(0) == 0L) {
			HistoryProcessor.updateSeenTimeFirst();
		}
	}

	@NonNull
	public static List<HistoryInfo> getLastUsedSocialButtons() {
		int allItemsSize = SocialAppType.values().length;
		// At most three buttons, fewer if there are fewer app types; history entries come sorted
		// by count, then by time, both descending.
		int maxSize = Math.min(3, allItemsSize);
		List<HistoryInfo> list = HistoryProcessor.getHistoryInfosCopied(1, new String[]{"count", "timeMs"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING}, maxSize);
		int size = list.size();
		if (size == 0) list.addAll(HistoryInfoFactory.getDefaultSocialAppsList().subList(0,maxSize));
		else if (size < maxSize){
			int count = 0;
			List<HistoryInfo> defaultSocialAppsList = HistoryInfoFactory.getDefaultSocialAppsList();
			List<?> ids = ArrayUtils.convert(list, HistoryInfo::getId);
			for (int i = 0; i < defaultSocialAppsList.size() && count < (maxSize - size); i++){
				HistoryInfo info = defaultSocialAppsList.get(i);
				if (!ids.contains(info.getId())) {
					list.add(info);
					count++;
				}
			}
		}
		return list;
	}
}
