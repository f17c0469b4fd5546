/*
 * Checks HistoryManager's tracking of which music tracks are new and which social buttons come
 * first. Templates are built from JSON, and history rows are written either through Realm directly
 * or by the manager. History writes run off the test thread, so the test waits for row counts
 * before reading. The history table is emptied before each test.
 */
package com.talrivel.video.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.templates.AudioTemplate;
import com.talrivel.video.data.models.templates.BaseTemplates;
import com.talrivel.video.db.entyties.HistoryInfo;
import com.talrivel.video.db.processors.HistoryProcessor;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    @Before
    public void setUp() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.where(HistoryInfo.class).findAll().deleteAllFromRealm());
        }
    }

    @Test
    public void tracksKnownAtFirstLoadAreSeenAndLaterOnesAreNewUntilShown() throws Exception {
        // init comes before the first setTemplates so the first load is recorded as history.
        HistoryManager.init();
        AudioEffectsManager.setTemplates(templates("calm_1", "calm_2"));
        // The first load records both tracks; wait until both rows exist.
        waitFor(() -> HistoryProcessor.getHistoryInfosCount(HistoryInfo.KIND_AUDIO_EFFECT) == 2);

        // calm_3 is not in history yet, so it is the only track marked new.
        AudioEffectsManager.setTemplates(templates("calm_1", "calm_2", "calm_3"));
        List<AudioEffect> tracks = tracks();
        assertFalse(tracks.get(0).isNewEffect());
        assertFalse(tracks.get(1).isNewEffect());
        assertTrue(tracks.get(2).isNewEffect());

        // Marking calm_3 seen adds a third row, written asynchronously.
        HistoryManager.tryUpdateSeenTime(tracks.get(2));
        waitFor(() -> HistoryProcessor.getHistoryInfosCount(HistoryInfo.KIND_AUDIO_EFFECT) == 3);
        // Loading the templates again recomputes the new flags from history.
        AudioEffectsManager.setTemplates(templates("calm_1", "calm_2", "calm_3"));
        assertFalse(tracks().get(2).isNewEffect());
    }

    @Test
    public void socialButtonsAreTheMostUsedThenTheDefaults() {
        // With no history, the list is three defaults in this order.
        assertEquals(Arrays.asList("INSTAGRAM", "TIKTOK", "YOUTUBE"), ids(HistoryManager.getLastUsedSocialButtons()));

        try (Realm realm = Realm.getDefaultInstance()) {
            // The audio row has a different kind and must not appear among the social buttons.
            realm.executeTransaction(r -> r.insertOrUpdate(Arrays.asList(
                    new HistoryInfo("TIKTOK", HistoryInfo.KIND_SOCIAL_APP, 1000),
                    new HistoryInfo("WHATSAPP", HistoryInfo.KIND_SOCIAL_APP, 2000),
                    new HistoryInfo("calm_1", HistoryInfo.KIND_AUDIO_EFFECT, 3000))));
        }

        // The latest use first, then the first defaults not listed yet.
        assertEquals(Arrays.asList("WHATSAPP", "TIKTOK", "INSTAGRAM"), ids(HistoryManager.getLastUsedSocialButtons()));
    }

    private static List<String> ids(List<HistoryInfo> infos) {
        return ArrayUtils.convert(infos, HistoryInfo::getId);
    }

    /**
     * Flattens each group's tracks into one list, in group order.
     */
    private static List<AudioEffect> tracks() {
        List<AudioEffect> result = new ArrayList<>();
        for (IBaseEffect group : AudioEffectsManager.getAudioEffects().getEffects()) {
            for (IBaseEffect item : ((IGroupEffect) group).getEffects()) {
                result.add((AudioEffect) item);
            }
        }
        return result;
    }

    private static BaseTemplates<AudioTemplate> templates(String... ids) {
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            // After the opening bracket the length is 1, so a comma goes before every entry but
            // the first.
            json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(id)
                    .append("\",\"group\":\"calm\",\"audio\":\"file:///music/").append(id).append(".mp3\"}");
        }
        // The TypeToken subclass keeps the generic type, so Gson builds a BaseTemplates of
        // AudioTemplate.
        return ConvertUtils.getGson().fromJson(json.append("]").toString(), new TypeToken<BaseTemplates<AudioTemplate>>() {
        }.getType());
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, then asserts once more so that a timeout fails
     * the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
