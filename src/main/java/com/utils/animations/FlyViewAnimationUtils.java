/*
 * Each setter stores one input and returns this, so a flight is configured by chaining them and
 * then calling startAnimation. Before startAnimation, the activity, the flying view and the
 * destination view must be set and laid out, because their sizes and window positions are read
 * then. The transformation and the listener are optional. The stored inputs stay in place, so
 * startAnimation can be called again for another flight.
 */
package com.utils.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.ImageView;

import com.utils.runnable.ObjCallable;

/**
 * Flies a picture of one view onto another: a snapshot of the flying view (optionally transformed)
 * is put in the activity's decor overlay over the original, then moves to the centre of the
 * destination view while it shrinks to fit inside it, and is removed at the end. The listener
 * gets the flight's start and end.
 */
public class FlyViewAnimationUtils {

    private static final long FLY_DURATION = 400L;

    private Activity activity;
    private View flyingView;
    private View destView;
    private ObjCallable<Bitmap, Bitmap> bitmapTransformation;
    private Animator.AnimatorListener animationListener;

    public FlyViewAnimationUtils attachActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public FlyViewAnimationUtils setFlyingView(View flyingView) {
        this.flyingView = flyingView;
        return this;
    }

    public FlyViewAnimationUtils setBitmapTransformation(ObjCallable<Bitmap, Bitmap> bitmapTransformation) {
        this.bitmapTransformation = bitmapTransformation;
        return this;
    }

    public FlyViewAnimationUtils setDestView(View destView) {
        this.destView = destView;
        return this;
    }

    public FlyViewAnimationUtils setAnimationListener(Animator.AnimatorListener animationListener) {
        this.animationListener = animationListener;
        return this;
    }

    public void startAnimation() {
        // The snapshot takes the flying view's current size, so that view needs a non-zero width
        // and height.
        Bitmap bitmap = Bitmap.createBitmap(flyingView.getWidth(), flyingView.getHeight(), Bitmap.Config.ARGB_8888);
        flyingView.draw(new Canvas(bitmap));
        if (bitmapTransformation != null) {
            bitmap = bitmapTransformation.call(bitmap);
        }

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] decorPos = new int[2];
        int[] fromPos = new int[2];
        int[] destPos = new int[2];
        decor.getLocationInWindow(decorPos);
        flyingView.getLocationInWindow(fromPos);
        destView.getLocationInWindow(destPos);
        // The overlay uses the decor view's coordinates, so window positions are made relative to
        // the decor.
        int left = fromPos[0] - decorPos[0];
        int top = fromPos[1] - decorPos[1];
        int width = flyingView.getWidth();
        int height = flyingView.getHeight();

        ImageView flyingCopy = new ImageView(activity);
        flyingCopy.setImageBitmap(bitmap);
        // The copy never gets a layout pass of its own, so it is measured and placed by hand over
        // the original.
        flyingCopy.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        flyingCopy.layout(left, top, left + width, top + height);
        // Scaling about the centre keeps the centre where dx and dy move it.
        flyingCopy.setPivotX(width / 2f);
        flyingCopy.setPivotY(height / 2f);
        ViewGroupOverlay overlay = decor.getOverlay();
        overlay.add(flyingCopy);

        // The smaller ratio makes the copy fit inside the destination; for example, a 200x100 view
        // flying to a 50x50 one gets min(0.25, 0.5) = 0.25 and ends at 50x25.
        float scale = Math.min((float) destView.getWidth() / width, (float) destView.getHeight() / height);
        // This is the distance from centre to centre; for example, a copy at left 100 and width
        // 200 (centre 200) flying to a destination at 400 with width 50 (centre 425) gets dx =
        // 225.
        float dx = destPos[0] - decorPos[0] + destView.getWidth() / 2f - (left + width / 2f);
        float dy = destPos[1] - decorPos[1] + destView.getHeight() / 2f - (top + height / 2f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(flyingCopy,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dx),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dy),
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scale));
        animator.setDuration(FLY_DURATION);
        // Listeners are called in the order they were added, so the copy is gone before the
        // caller's onAnimationEnd runs. A cancelled animation also ends, so the copy is removed
        // then too.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.remove(flyingCopy);
            }
        });
        if (animationListener != null) {
            animator.addListener(animationListener);
        }
        animator.start();
    }
}
