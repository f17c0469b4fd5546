/*
 * Runs the view animation helpers (AnimateUtils, ViewUtils.fade, TranslateUtils and
 * CollapseAndHideAnimation) on Robolectric's main looper. The test moves the clock by hand and
 * checks visibility, alpha, translation, matrices, layout params and callbacks both partway
 * through and after the end. Every test relies on the paused Choreographer from @Before, so a
 * mid-animation assertion holds only because frames land between the start and the end. Each
 * idle(ms) call advances the clock in 10 ms frames.
 */
package com.utils.animations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimateUtilsTest {

    /**
     * The application context is enough for plain Views, which are never attached to a window.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void paceFramesByTheClock() {
        // Otherwise each frame advances the clock itself and an animation ends within one idle.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Takes steps of 10 ms, so idle(150) runs 15 frames, and a value that isn't a multiple of 10
     * is rounded up to the next one.
     */
    private static void idle(long ms) {
        // One frame per step: a paused Choreographer draws a single frame per clock advance.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** BaseVideoPreviewActivity closes in onEnd and RatingBarView updates the texts in onSwap. */
    @Test
    public void replaceViewSwapsAtMiddleAndEndsWithOnlyTargetShown() {
        View from = new View(context);
        View to = new View(context);
        to.setVisibility(View.GONE);
        List<String> events = new ArrayList<>();

        // Sets a 500 ms total. At 150 ms nothing has fired yet and from is only partly faded; by
        // 450 ms the swap has run, from is GONE and to is visible but still fading in.
        AnimateUtils.replaceView(from, to, 500, () -> events.add("swap"), () -> events.add("end"));
        idle(150);
        assertTrue(events.isEmpty());
        assertTrue(from.getAlpha() < 1f);
        assertEquals(View.GONE, to.getVisibility());

        idle(300);
        assertEquals(List.of("swap"), events);
        assertEquals(View.GONE, from.getVisibility());
        assertEquals(View.VISIBLE, to.getVisibility());
        assertTrue(to.getAlpha() < 1f);

        // After the end both alphas are back at 1, so either view can be shown again without
        // resetting it.
        idle(500);
        assertEquals(List.of("swap", "end"), events);
        assertEquals(1f, from.getAlpha(), 0f);
        assertEquals(1f, to.getAlpha(), 0f);
    }

    /**
     * ViewUtils' fade ends a hide GONE and opaque; a show that takes over a running hide must not
     * be undone by that hide's end.
     */
    @Test
    public void viewUtilsFadeHidesToGoneAndAShowOverridesARunningHide() {
        View view = new View(context);
        List<String> events = new ArrayList<>();

        // A finished hide leaves the view GONE with its alpha reset to 1, not left at 0.
        ViewUtils.fade(view).withDuration(300).withCallback(() -> events.add("hidden")).hide();
        idle(500);
        assertEquals(List.of("hidden"), events);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0f);

        ViewUtils.fade(view).withDuration(300).show();
        idle(500);
        // This hide is cut off 100 ms into its 300 ms. The show that follows must cancel it: the
        // hide's callback never fires, and the view stays VISIBLE after the moment the hide would
        // have ended.
        ViewUtils.fade(view).withDuration(300).withCallback(() -> events.add("hidden")).hide();
        idle(100);
        ViewUtils.fade(view).withDuration(300).show();
        idle(500);
        assertEquals(List.of("hidden"), events);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0f);
    }

    /** The home screen's logo slides and fades away, and is restored once hidden. */
    @Test
    public void translateUtilsHidesOnlyAfterTheSlideAndFade() {
        View view = new View(context);

        // After 100 ms the view is still VISIBLE but partway along both the 50 px slide and the
        // fade.
        TranslateUtils.hideTranslatedAndAlpha(view, 50f);
        idle(100);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.getAlpha() > 0f && view.getAlpha() < 1f);
        assertTrue(view.getTranslationY() > 0f && view.getTranslationY() < 50f);

        // At 400 ms in all it is GONE, with translation and alpha restored so the next show starts
        // from a normal state.
        idle(300);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0f, view.getTranslationY(), 0f);
        assertEquals(1f, view.getAlpha(), 0f);
    }

    /** Views collapsed together are each hidden with their own height back in their layout. */
    @Test
    public void collapseAndHideGivesEveryViewItsHeightBack() {
        FrameLayout parent = new FrameLayout(context);
        View first = new View(context);
        View second = new View(context);
        // The 40 and 60 px heights are measured and laid out first, so the collapse has real
        // heights to shrink from and give back.
        parent.addView(first, new FrameLayout.LayoutParams(100, 40));
        parent.addView(second, new FrameLayout.LayoutParams(100, 60));
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 100);

        // With a 100 ms duration, 300 ms is enough for both views to end GONE, each with its own
        // original height back in its params.
        CollapseAndHideAnimation.starts(new View[]{first, second}, false, 100, parent);
        idle(300);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(40, first.getLayoutParams().height);
        assertEquals(60, second.getLayoutParams().height);
    }

    /** EditImageActivity closes with the matrix that onEnd gets. */
    @Test
    public void animateMatrixPassesThroughAndEndsOnTarget() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        // A bitmap and a layout give the ImageView a drawable and a size for the matrix animation
        // to act on.
        imageView.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        imageView.layout(0, 0, 100, 100);
        // The target scales by 2 and then shifts 40 px along x, so both MSCALE_X and MTRANS_X must
        // change.
        Matrix to = new Matrix();
        to.setScale(2f, 2f);
        to.postTranslate(40f, 0f);
        List<float[]> updates = new ArrayList<>();
        // The one-element array lets the onEnd lambda hand out the final matrix.
        Matrix[] ended = new Matrix[1];

        AnimateUtils.animateMatrix(imageView, to, 100L, m -> {
            float[] v = new float[9];
            m.getValues(v);
            updates.add(v);
        }, m -> ended[0] = m);
        idle(500);

        float[] expected = new float[9];
        to.getValues(expected);
        float[] actual = new float[9];
        ended[0].getValues(actual);
        // Both the matrix given to onEnd and the view's own image matrix must match the target
        // within 1e-4.
        assertArrayEquals(expected, actual, 1e-4f);
        imageView.getImageMatrix().getValues(actual);
        assertArrayEquals(expected, actual, 1e-4f);
        // At least one update must lie strictly between 1 and 2 in scale and between 0 and 40 in
        // x, which shows that in-between matrices were passed, not only the final one.
        boolean between = false;
        for (float[] v : updates) {
            between |= v[Matrix.MTRANS_X] > 0f && v[Matrix.MTRANS_X] < 40f && v[Matrix.MSCALE_X] > 1f && v[Matrix.MSCALE_X] < 2f;
        }
        assertTrue(between);
    }

    /** ItemClickListener collapses an item twice, then expands it back to its first margins. */
    @Test
    public void collapsesKeepWidthOrRatioAndExpandRestoresFirstMargins() {
        FrameLayout parent = new FrameLayout(context);
        View view = new View(context);
        // MATCH_PARENT with 5 px margins in a 210 by 110 parent gives a 200 by 100 view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(5, 5, 5, 5);
        parent.addView(view, lp);
        // A view's width and height change only on a measure and layout pass, so this is run again
        // after each animation before the sizes are read.
        Runnable layout = () -> {
            parent.measure(View.MeasureSpec.makeMeasureSpec(210, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(110, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 210, 110);
        };
        layout.run();
        List<String> events = new ArrayList<>();

        // Width goes from 200 to 150 while the height stays 100, and the callback is recorded once
        // as "frame".
        AnimateUtils.collapseToHzMargins(view, 150, 50L, () -> events.add("frame"));
        idle(200);
        layout.run();
        assertEquals(150, view.getWidth());
        assertEquals(100, view.getHeight());

        // A ratio of 0.5 against the height of 100 gives a width of 50.
        AnimateUtils.collapseToRatio(view, 0.5f, -1L, () -> events.add("ratio"));
        idle(500);
        layout.run();
        assertEquals(50, view.getWidth());

        // The expand must bring back the 5 px margins from before the first collapse, not those
        // left by the second. The list shows each callback fired once, in call order.
        AnimateUtils.expandFromMargins(view, () -> events.add("expanded"));
        idle(500);
        assertEquals(List.of("frame", "ratio", "expanded"), events);
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[]{5, 5, 5, 5},
                new int[]{m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin});
    }
}
