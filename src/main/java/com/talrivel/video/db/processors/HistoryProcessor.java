package com.talrivel.video.db.processors;

import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.effects.ItemEffect;
import com.talrivel.video.db.entyties.HistoryInfo;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored history: when each audio effect was first seen, and the use of social apps.
 */
public class HistoryProcessor {

    /**
     * 0 when the effect was never seen.
     */
    public static long getEffectSeenTimeMs(AudioEffect effect) {
        try (Realm realm = Realm.getDefaultInstance()) {
            HistoryInfo info = realm.where(HistoryInfo.class).equalTo("id", getEffectId(effect)).findFirst();
            return info != null ? info.getTimeMs() : 0L;
        }
    }

    /**
     * Stores the effect's seen time unless a time is already stored for it.
     */
    public static void updateSeenTimeIfNotExists(AudioEffect effect) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction -> insertIfNotExists(transaction, effect, effect.getSeenTimeMs()));
        }
    }

    public static long getHistoryInfosCount(int kind) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(HistoryInfo.class).equalTo("kind", kind).count();
        }
    }

    /**
     * Marks every audio effect known now as seen now.
     */
    public static void updateSeenTimeFirst() {
        List<AudioEffect> effects = new ArrayList<>();
        collectAudioEffects(AudioEffectsManager.getAudioEffects(), effects);
        long now = System.currentTimeMillis();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction -> {
                for (AudioEffect effect : effects) {
                    insertIfNotExists(transaction, effect, now);
                }
            });
        }
    }

    /**
     * Copies of at most limit entries of one kind, sorted by the fields in the given orders.
     */
    public static List<HistoryInfo> getHistoryInfosCopied(int kind, String[] fields, Sort[] orders, int limit) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(realm.where(HistoryInfo.class)
                    .equalTo("kind", kind)
                    .sort(fields, orders)
                    .limit(limit)
                    .findAll());
        }
    }

    private static void insertIfNotExists(Realm realm, AudioEffect effect, long timeMs) {
        String id = getEffectId(effect);
        if (realm.where(HistoryInfo.class).equalTo("id", id).count() == 0) {
            realm.insertOrUpdate(new HistoryInfo(id, HistoryInfo.KIND_AUDIO_EFFECT, timeMs));
        }
    }

    private static String getEffectId(AudioEffect effect) {
        return effect.getId();
    }

    /**
     * Audio effects directly, wrapped in an ItemEffect, or inside groups at any depth.
     */
    private static void collectAudioEffects(Object effect, List<AudioEffect> result) {
        if (effect instanceof AudioEffect) {
            result.add((AudioEffect) effect);
        } else if (effect instanceof ItemEffect) {
            collectAudioEffects(((ItemEffect) effect).getEffect(), result);
        } else if (effect instanceof IGroupEffect) {
            for (Object item : ((IGroupEffect) effect).getEffects()) {
                collectAudioEffects(item, result);
            }
        }
    }
}
