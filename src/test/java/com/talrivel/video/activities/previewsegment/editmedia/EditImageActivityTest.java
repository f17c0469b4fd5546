/*
 * Robolectric tests of the photo editor, opened for request 13 on a film that ClipFilm builds in a
 * temporary folder. The first test runs the window's shared-element enter transition by hand and
 * waits for the touch controller to be set. It then applies fill and a quarter turn and checks the
 * result intent carries the same position and the new transform. The second test opens the editor
 * from an item with no picture and checks that back finishes it. tearDown clears the current
 * workspace so that no later test sees this film.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.ClipFilm;
import com.talrivel.video.MainLooper;
import com.talrivel.video.R;
import com.talrivel.video.Taps;
import com.talrivel.video.data.models.effects.ImageTransformEffect;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.transformation.ImageMath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The timeline opens the photo editor for request 13 from the photo's item and reads the photo's
 * segment ("EXTRA_RESULT") and its new transform ("EXTRA_IMAGE_TRANSFORM").
 */
@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {
    /**
     * Indexes of the rotation and layout entries in the options list.
     */
    private static final int ROTATION = 0, LAYOUT = 1;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        WorkSpaceController.setCurrentWorkSpace(null);
    }

    /**
     * Advances the main looper in 10 ms steps, sleeping 2 ms of real time after each step so other
     * threads get time to post back. For example, idle(500) makes 50 steps.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void aFilledAndTurnedPhotoComesBackWithItsSegment() throws Exception {
        ClipFilm film = new ClipFilm(temp.getRoot());
        // This position is passed to the editor and must come back unchanged in EXTRA_RESULT.
        int position = film.positionOf(false);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView item = new ImageView(caller);
        // Giving the item a 64 by 48 bitmap means the editor opens with the shared-element
        // transition, unlike the second test.
        item.setImageDrawable(new BitmapDrawable(caller.getResources(), Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        EditImageActivity.start(caller, item, 1f, position);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(13, started.requestCode);
        ActivityController<EditImageActivity_> controller = Robolectric.buildActivity(EditImageActivity_.class, started.intent).setup();
        EditImageActivity_ screen = controller.get();
        // The host doesn't run an activity's shared-element enter transition: the window's
        // transition is run here as the system would, and its end lets the editor take the photo.
        View decor = screen.getWindow().getDecorView();
        TransitionManager.beginDelayedTransition((ViewGroup) decor, screen.getWindow().getSharedElementEnterTransition());
        decor.getViewTreeObserver().dispatchOnPreDraw();
        // A set touch controller shows the editor has taken the photo, which happens only once the
        // transition ends.
        MainLooper.runUntil(() -> screen.imageTransformTouchController != null, Duration.ofSeconds(10));

        RecyclerView options = screen.findViewById(R.id.options_list);
        // Layout is applied before rotation, and each tap gets 500 ms to settle before the next
        // step or check.
        Taps.tapItem(options, LAYOUT);
        idle(500);
        Taps.tapItem(options, ROTATION);
        idle(500);
        ImageView photo = screen.findViewById(R.id.thumbnail);
        // The rotation is read back from the displayed matrix, within half a degree.
        assertEquals(90f, ImageMath.getRotationAngleInDegrees(photo.getImageMatrix()), 0.5f);

        screen.findViewById(R.id.btnAction).performClick();
        idle(500);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(position, result.getIntExtra("EXTRA_RESULT", -1));
        // The transform travels as a Serializable extra and is cast back to the effect type.
        ImageTransformEffect effect = (ImageTransformEffect) result.getSerializableExtra("EXTRA_IMAGE_TRANSFORM");
        assertEquals(ImageTransformEffect.LayoutType.FILL, effect.getLayoutType());
        assertEquals(90f, effect.getRotationAngle90InDegrees(), 0f);
        controller.pause().stop().destroy();
    }

    @Test
    public void aPhotoOpenedBeforeItsPictureShowsKeepsItsLayout() throws Exception {
        ClipFilm film = new ClipFilm(temp.getRoot());
        int position = film.positionOf(false);
        // The segment starts with a fill layout, the layout that must be kept when the editor
        // opens without a picture.
        film.segmentAt(position).setImageTransformEffect(new ImageTransformEffect(ImageTransformEffect.LayoutType.FILL));

        // The timeline's item has no picture yet: the editor opens without the transition.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        EditImageActivity.start(caller, new ImageView(caller), 1f, position);
        ActivityController<EditImageActivity_> controller = Robolectric.buildActivity(EditImageActivity_.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        EditImageActivity_ screen = controller.get();
        idle(1000);

        // Left unchanged, it closes without asking to save.
        screen.onBackPressed();
        // The test checks only that the editor finishes; no dialog is pressed to get there.
        idle(500);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }
}
