/*
 * Opens one genre's track list the way the film editor does, then previews one track and chooses
 * another. Two tracks are built from JSON templates in setUp. The test starts the screen with the
 * intent showEffects gave the caller, taps the second row's icon and waits on the shared preview
 * player. It then taps the first row and reads the chosen track back from ObjectsHolder by the
 * returned key. Tearing the screen down at the end must also stop the preview.
 */
package com.talrivel.video.activities.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.Taps;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffects;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.templates.AudioTemplate;
import com.talrivel.video.preview.PreviewEffectController;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.effects.ListAudioEffectView;
import com.utils.ConvertUtils;
import com.utils.PackageUtils;
import com.utils.UriUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The film editor opens one genre's tracks for request 2 and applies the entry whose ObjectsHolder
 * key comes back in "EXTRA_KEY".
 */
@RunWith(RobolectricTestRunner.class)
public class ListEffectsActivityTest {

    private AudioEffect calm;
    private AudioEffect upbeat;
    private AudioEffects genre;

    private static AudioEffect track(String id, String name, String audio) {
        // Builds the AudioEffect from the same AudioTemplate JSON form the app parses, with a raw
        // resource URI of the app's package as its audio.
        return new AudioEffect(ConvertUtils.getGson().fromJson("{\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"group\": \"steps\","
                + " \"audio\": \"android.resource://com.talrivel.video/raw/" + audio + "\"}", AudioTemplate.class));
    }

    @Before
    public void setUp() {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        calm = track("calm_1", "Calm steps", "music_calm");
        upbeat = track("upbeat_1", "Quick steps", "music_upbeat");
        // The genre's name, Steps, becomes the screen's title, and its two tracks become the
        // list's two rows in this order.
        genre = new AudioEffects(new ArrayList<IBaseEffect>(Arrays.asList(calm, upbeat)), null, "Steps");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times. Each round moves the main looper's clock on 10 ms and sleeps 10
        // ms, so background threads such as the player's can progress, about 3 s of each in all.
        // The last assertion fails if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theIconPlaysATrackAndATapChoosesOne() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ListEffectsActivity.showEffects(caller, genre);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);

        // The controller is kept so that the screen's lifecycle can be run down at the end.
        ActivityController<ListEffectsActivity_> controller = Robolectric.buildActivity(ListEffectsActivity_.class, started.intent).setup();
        ListEffectsActivity_ screen = controller.get();
        // Runs the tasks left pending on the main looper, so the rows exist before they are looked
        // up by position.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Steps", screen.getSupportActionBar().getTitle().toString());
        RecyclerView tracks = screen.findViewById(R.id.effects_list);
        assertEquals(2, tracks.getAdapter().getItemCount());

        // The icon of the second track starts its sample and marks it; the screen stays open.
        ListAudioEffectView row = (ListAudioEffectView) tracks.getLayoutManager().findViewByPosition(1);
        // The touch goes through the list's own dispatch, with the icon's centre given in the
        // list's coordinates, because the list hears taps in item touch listeners.
        Taps.tapInList(tracks, row.findViewById(R.id.filter_icon));
        // Playback is started off the main thread, so the test waits until the shared preview
        // controller reports this row's URI as the one playing.
        waitFor(() -> UriUtils.equals(row.getFileUri(), PreviewEffectController.getInstance().getPlayingUri()));
        assertTrue(upbeat.isSelected());
        assertFalse(calm.isSelected());
        assertFalse(screen.isFinishing());

        // A tap on the first track chooses it.
        Taps.tapItem(tracks, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        long key = shadowOf(screen).getResultIntent().getLongExtra("EXTRA_KEY", 0L);
        // The holder must hand back the very instance that is in the list; getAndRemove also takes
        // it out of the holder.
        assertSame(calm, ObjectsHolder.getAndRemove(key));
        // Runs pause, stop and destroy in that order, as leaving the screen would.
        controller.pause().stop().destroy();
        // Leaving the screen lets the sample player go.
        waitFor(() -> PreviewEffectController.getInstance().getPlayingUri() == null);
    }
}
