/*
 * An overlay that points at an anchor view: a circle holding the action icon is revealed over the
 * anchor, a larger tinted circle is revealed around it, and a title and description fade in above
 * or below it. The constructor builds all four children hidden. setAnchor works out their
 * positions and sizes, right away or once the anchor has been laid out. show() then grows both
 * circles from radius zero and slides the text in. A touch after the reveal has ended calls
 * hide(), which reverses everything and then runs the finish callback. changeActionDrawable should
 * run before setAnchor, because the anchor maths reads the icon size from the bounds it sets.
 */
package com.talrivel.video.views.tips;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.transition.TransitionValues;

import com.talrivel.video.R;
import com.talrivel.video.utils.ImageUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class TipsView extends ConstraintLayout {
    /**
     * Large tinted circle centred on the anchor; its reveal radius is animated between 0 and
     * shapeSize / 2.
     */
    private final RevealView shapeView;
    private final AppCompatTextView titleView;
    private final AppCompatTextView descView;
    /**
     * Square of side actionSize centred on the anchor, showing the layered action drawable.
     */
    private final RevealView actionView;
    /**
     * Background layer of the action icon; calculateAnchor takes actionSize from the width of its
     * bounds.
     */
    private final Drawable actionDrawable;
    private final int drawableTint;
    /**
     * Only weakly held: if nothing else keeps the Runnable reachable, it may be cleared and is
     * then not run.
     */
    private WeakReference<Runnable> endFinishAnimation;

    private int actionSize;
    /**
     * True while setAnchor waits for the anchor to be measured; show() does nothing during that
     * time and does not retry.
     */
    private boolean isPending;
    /**
     * textBottomY is the description's bottom margin in the shown state; shapeSize is the diameter
     * of the tinted circle.
     */
    private int textBottomY, shapeSize;
    private final int textPadding = ViewUtils.dpToPx(10);
    /**
     * In the hidden state the bottom margin is smaller by this amount, so the text sits 40dp lower
     * and slides up on show and down on hide.
     */
    private final int textBottomOffset = ViewUtils.dpToPx(40); // need set new position for change animation
    private final int paddingBetweenTitle = ViewUtils.dpToPx(12);
    /**
     * needShowTips makes this view take every touch from setAnchor until endAnimation; isShowed
     * becomes true only when the reveal finishes.
     */
    private boolean needShowTips, isShowed;
    private final AtomicBoolean isDetached = new AtomicBoolean();

    public TipsView(Context context) {
        this(context, null);
    }

    public TipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TipsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        // The maximum elevation draws this view above siblings that have a lower elevation.
        ViewCompat.setElevation(this, Float.MAX_VALUE);

        // defStyleRes is not used here; 0 is passed in its place.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TipsView, defStyleAttr, 0);

        int titleAppearance = typedArray.getResourceId(R.styleable.TipsView_title_text_appearance, 0);
        int descAppearance = typedArray.getResourceId(R.styleable.TipsView_desc_text_appearance, 0);
        actionDrawable = ViewUtils.getDrawable(typedArray.getResourceId(R.styleable.TipsView_action_drawable, 0));
        int shapeDrawable = typedArray.getResourceId(R.styleable.TipsView_shape_drawable, 0);
        drawableTint = typedArray.getColor(R.styleable.TipsView_drawable_tint, Color.WHITE);
        Drawable tintDrawable = ViewUtils.getDrawable(shapeDrawable);
        // White is the attribute's default, so the shape drawable keeps its own colours unless a
        // tint is given.
        if (drawableTint != Color.WHITE) {
            DrawableCompat.setTint(tintDrawable, drawableTint);
        }
        String title = typedArray.getString(R.styleable.TipsView_title);
        String desc = typedArray.getString(R.styleable.TipsView_desc);

        typedArray.recycle();

        shapeView = new RevealView(getContext());
        shapeView.setId(View.generateViewId());
        shapeView.setBackground(tintDrawable);
        // Starts out matching the parent; calculateAnchor later constrains it to a shapeSize
        // square.
        addView(shapeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        titleView = new AppCompatTextView(getContext());
        titleView.setId(View.generateViewId());
        titleView.setTextAppearance(getContext(), titleAppearance);
        titleView.setText(title);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT));

        descView = new AppCompatTextView(getContext());
        descView.setId(View.generateViewId());
        descView.setTextAppearance(getContext(), descAppearance);
        descView.setText(desc);
        descView.setLineSpacing(0, 1.5f);
        addView(descView, new LayoutParams(0, LayoutParams.WRAP_CONTENT));

        actionView = new RevealView(getContext());
        actionView.setId(View.generateViewId());
        // Added with default params and given its real size later by calculateAnchor.
        addView(actionView);


        // All four children start INVISIBLE. The description is pinned to the parent bottom and
        // the title stacked 12dp above it, so changing the description's bottom margin moves both.
        ConstraintSet set = new ConstraintSet();
        set.clone(this);

        set.setVisibility(actionView.getId(), View.INVISIBLE);

        set.setVisibility(titleView.getId(), View.INVISIBLE);
        set.setVisibility(descView.getId(), View.INVISIBLE);
        set.setVisibility(shapeView.getId(), View.INVISIBLE);

        int d = ViewUtils.dpToPx(41);
        set.connect(titleView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, d);
        set.connect(titleView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, ViewUtils.dpToPx(60));
        set.connect(titleView.getId(), ConstraintSet.BOTTOM, descView.getId(), ConstraintSet.TOP, paddingBetweenTitle);

        set.connect(descView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, d);
        set.connect(descView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, ViewUtils.dpToPx(60));
        set.connect(descView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        set.applyTo(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // show() checks this flag inside its delayed task, so a show posted before detaching does
        // nothing.
        isDetached.set(true);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a tip is active, children never receive touches; they all go to onTouchEvent.
        return needShowTips;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the reveal ends this returns false, so touches during the animation are not
        // handled here; after it, an UP or CANCEL starts hide().
        if (needShowTips && isShowed) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                hide();
            }
            return true;
        }
        return false;
    }

    /**
     * A null view is ignored and leaves the earlier state unchanged.
     */
    public void setAnchor(@Nullable View view, Runnable finish) {
        if (view == null) {
            return;
        }
        endFinishAnimation = new WeakReference<>(finish);
        needShowTips = true;
        // An unmeasured anchor is handled on a later layout pass.
        if (view.getMeasuredHeight() > 0) {
            calculateAnchor(view);
        } else {
            isPending = true;
            // The listener stays registered through every layout pass until the anchor has a
            // positive height, then removes itself and clears isPending.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getMeasuredHeight() > 0) {
                        calculateAnchor(view);
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        isPending = false;
                    }
                }
            });
        }
    }

    /**
     * Coordinates use the same space calculateAnchor(View) produces: x in window coordinates, y
     * relative to the top of the content view.
     */
    public void setAnchor(int x, int y, int width, int height, Runnable finish) {
        endFinishAnimation = new WeakReference<>(finish);
        needShowTips = true;
        isPending = false;
        calculateAnchor(x, y, width, height);
    }

    public void bind(@StringRes int title, @StringRes int desc) {
        titleView.setText(title);
        descView.setText(desc);
    }

    public void bind(String title, String desc) {
        titleView.setText(title);
        descView.setText(desc);
    }

    /**
     * Builds a two-layer drawable: the stored background sized to backgroundSize, with the overlay
     * centred on it and scaled down to fit within actionSize. A size of 0 or less picks a default:
     * the background's larger intrinsic side, or 64dp for the icon.
     */
    public void changeActionDrawable(View view, Drawable drawable, boolean needTint, boolean isSquare, int backgroundSize, int actionSize) {
        Drawable actionDrawable = getDrawable(view, drawable, needTint, isSquare);

        Drawable[] drawables = {this.actionDrawable, actionDrawable};
        if (backgroundSize <= 0) {
            backgroundSize = Math.max(this.actionDrawable.getIntrinsicWidth(), this.actionDrawable.getIntrinsicHeight());
        }
        this.actionDrawable.setBounds(0, 0, backgroundSize, backgroundSize);

        if (actionSize <= 0) {
            actionSize = ViewUtils.dpToPx(64);
        }

        int w = actionDrawable.getIntrinsicWidth();
        int h = actionDrawable.getIntrinsicHeight();
        // Only shrinks, never enlarges; the longer side becomes actionSize. For example, a 200x100
        // overlay with actionSize 64 becomes 64x32.
        if (actionDrawable.getIntrinsicWidth() > actionSize || actionDrawable.getIntrinsicHeight() > actionSize) {
            if (actionDrawable.getIntrinsicHeight() > actionDrawable.getIntrinsicWidth()) {
                w = (int) (((float) actionDrawable.getIntrinsicWidth() / actionDrawable.getIntrinsicHeight()) * actionSize);
                h = actionSize;
            } else {
                w = actionSize;
                h = (int) (((float) actionDrawable.getIntrinsicHeight() / actionDrawable.getIntrinsicWidth()) * actionSize);
            }
        }

        // Equal insets centre the overlay. For example, a 96px background with a 64x32 overlay
        // gives insets of 16 horizontally and 32 vertically.
        int hSpace = (backgroundSize - w) / 2;
        int vSpace = (backgroundSize - h) / 2;

        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        layerDrawable.setLayerInset(1, hSpace, vSpace, hSpace, vSpace);
        this.actionView.setBackground(layerDrawable);
    }

    public void show() {
        show(0);
    }

    public void show(long delay) {
        // Posted through Executor with the given delay; the guard also drops the call when the
        // anchor is still pending.
        Executor.runInUIThreadAsync(this, view -> {
            if (isPending || isDetached.get()) {
                return;
            }
            ConstraintSet set = new ConstraintSet();
            set.clone(view);

            set.setVisibility(titleView.getId(), View.VISIBLE);
            set.setVisibility(descView.getId(), View.VISIBLE);
            // Going from textBottomY - textBottomOffset (set by calculateAnchor) to textBottomY
            // makes ChangeBounds lift the text by textBottomOffset while it fades in.
            set.setMargin(descView.getId(), ConstraintSet.BOTTOM, textBottomY);

            TransitionSet tSet = new TransitionSet();

            tSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
            ChangeBounds changeAll = new ChangeBounds();
            changeAll.addTarget(titleView);
            changeAll.addTarget(descView);

            tSet.addTransition(new Fade(Fade.IN)).addTransition(changeAll);

            CircleRevealTransition shape = new CircleRevealTransition();
            shape.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionStart(@NonNull Transition t) {
                    // The cloned set still marks these two INVISIBLE, so they are made visible
                    // only when the reveal begins, which keeps them from popping in fully drawn.
                    ViewUtils.setVisible(actionView, true);
                    ViewUtils.setVisible(shapeView, true);
                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    transition.removeListener(this);
                    // Touches are consumed and can dismiss the tip only from this point on.
                    isShowed = true;
                }
            });

            shape.addTarget(actionView);
            shape.addTarget(shapeView);
            tSet.addTransition(shape);

            // Must come before applyTo and setRadius so the transition captures the old values
            // first and the new ones on the next frame.
            TransitionManager.beginDelayedTransition(view, tSet);

            set.applyTo(view);

            // Half of each square's side gives a circle that touches its edges, centred at the
            // cx/cy set in calculateAnchor.
            actionView.setRadius(actionSize / 2);
            shapeView.setRadius(shapeSize / 2);
        }, delay);
    }

    /**
     * Reverses show(): the text fades out and slides down by textBottomOffset, and both circles
     * shrink to radius 0. When the whole set ends or is cancelled, endAnimation runs.
     */
    public void hide() {
        ConstraintSet set = new ConstraintSet();
        set.clone(this);

        set.setVisibility(titleView.getId(), View.INVISIBLE);
        set.setVisibility(descView.getId(), View.INVISIBLE);
        set.setMargin(descView.getId(), ConstraintSet.BOTTOM, textBottomY - textBottomOffset);

        TransitionSet tSet = new TransitionSet();

        tSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
        ChangeBounds changeAll = new ChangeBounds();
        changeAll.addTarget(titleView);
        changeAll.addTarget(descView);

        Fade fade = new Fade(Fade.OUT);
        fade.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
                // Fade OUT needs the views visible at its start, because the constraint set has
                // already marked them INVISIBLE; the end listener then hides them.
                ViewUtils.setVisible(titleView, true);
                ViewUtils.setVisible(descView, true);
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                ViewUtils.setVisible(titleView, false);
                ViewUtils.setVisible(descView, false);
                transition.removeListener(this);
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {
                transition.removeListener(this);
            }
        });

        fade.addTarget(titleView);
        fade.addTarget(descView);

        tSet.addTransition(fade).addTransition(changeAll);

        CircleRevealTransition shape = new CircleRevealTransition();
        shape.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // The circles are hidden only after they have shrunk, so they stay invisible until
                // the next show.
                ViewUtils.setVisible(actionView, false);
                ViewUtils.setVisible(shapeView, false);
                transition.removeListener(this);
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {
                transition.removeListener(this);
            }
        });
        shape.addTarget(actionView);
        shape.addTarget(shapeView);
        tSet.addTransition(shape);
        tSet.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionCancel(@NonNull Transition transition) {
                transition.removeListener(this);
                endAnimation();
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                transition.removeListener(this);
                endAnimation();
            }
        });

        // Same order as in show(): start values are captured before the constraint and radius
        // changes.
        TransitionManager.beginDelayedTransition(this, tSet);
        set.applyTo(this);

        actionView.setRadius(0);
        shapeView.setRadius(0);

        // Cleared at once, so touches during the hide animation are not handled by onTouchEvent,
        // though they are still intercepted until endAnimation.
        isShowed = false;
    }

    private void endAnimation() {
        // Lets touches reach children again. A null Runnable passed to setAnchor gives a reference
        // that returns null, so nothing runs.
        needShowTips = false;
        Runnable finish = endFinishAnimation.get();
        if (finish != null) {
            finish.run();
        }
    }

    private void calculateAnchor(View view) {
        int[] position = new int[2];
        // x stays in window coordinates; y is made relative to the content view. For example,
        // window y 300 with the content top at 80 gives 220.
        view.getLocationInWindow(position);
        int x = position[0];
        int y = position[1];
        View parent = getRootView().findViewById(android.R.id.content);
        parent.getLocationInWindow(position);
        y = y - position[1];
        calculateAnchor(x, y, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Positions the action square so it is centred on the anchor rect, then sizes the tinted
     * circle from that centre. For example, an anchor at (100, 200) of size 48x48 with actionSize
     * 96 gives a translation of (76, 176) and a centre of (124, 224).
     */
    private void calculateAnchor(int x, int y, int width, int height) {
        ConstraintSet set = new ConstraintSet();
        set.clone(this);

        actionSize = actionDrawable.getBounds().width();

        set.constrainWidth(actionView.getId(), actionSize);
        set.constrainHeight(actionView.getId(), actionSize);

        float transitionX = x + (width - actionSize) / 2f;
        float transitionY = y + (height - actionSize) / 2f;
        set.setTranslationX(actionView.getId(), transitionX);
        set.setTranslationY(actionView.getId(), transitionY);

        actionView.setCx(actionSize / 2);
        actionView.setCy(actionSize / 2);


        transitionX = transitionX + actionSize / 2f;
        transitionY = transitionY + actionSize / 2f;

        View parent = getRootView().findViewById(android.R.id.content);
        // xDiff is the distance to the farther horizontal display edge; yDiff is the distance to
        // the nearer vertical edge of the content. With a 1080 display, 2000 content height and
        // centre (124, 224), these are 956 and 224.
        final float xDiff = Math.max(transitionX, ViewUtils.getDisplayViewSize().x - transitionX);
        final float yDiff = Math.min(transitionY, parent.getMeasuredHeight() - transitionY);

        // The hypotenuse is capped at this view's width, raised to at least half its height, then
        // doubled into a diameter. In the example: sqrt(956² + 224²) = 981, width 1080 keeps 981,
        // half of a 2000 height is 1000, so shapeSize is 2000.
        shapeSize = (int) Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));
        shapeSize = Math.min(shapeSize, getMeasuredWidth());
        shapeSize = Math.max(shapeSize, getMeasuredHeight() / 2) * 2;

        set.constrainWidth(shapeView.getId(), shapeSize);
        set.constrainHeight(shapeView.getId(), shapeSize);
        set.setTranslationX(shapeView.getId(), transitionX - shapeSize / 2f);
        set.setTranslationY(shapeView.getId(), transitionY - shapeSize / 2f);

        shapeView.setCx(shapeSize / 2);
        shapeView.setCy(shapeSize / 2);
        // Collapsing both radii here makes the next show() reveal start from nothing.
        actionView.setRadius(0);
        shapeView.setRadius(0);

        // From here y is the anchor's vertical centre.
        y = y + height / 2;

        // Both texts are measured by hand at their constrained width, so their heights are known
        // before the layout pass that will place them.
        LayoutParams titleParam = (LayoutParams) titleView.getLayoutParams();
        int titleWidth = getMeasuredWidth() - titleParam.leftMargin - titleParam.rightMargin;
        int wSpecTitle = MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY);
        int hSpecTitle = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleView.measure(wSpecTitle, hSpecTitle);

        LayoutParams descParam = (LayoutParams) descView.getLayoutParams();
        int descWidth = getMeasuredWidth() - descParam.leftMargin - descParam.rightMargin;
        int wSpecDesc = MeasureSpec.makeMeasureSpec(descWidth, MeasureSpec.EXACTLY);
        int hSpecDesc = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        descView.measure(wSpecDesc, hSpecDesc);

        // This is where the text block would end if placed below the action circle with 10dp
        // padding. If it would come within 16dp of the bottom, the text goes above the circle
        // instead. For example, with height 2000, y 224, actionSize 96 and text heights 60 and
        // 200, textHeight is 554, giving a margin of 1446. With y 1800, the margin is 2000 - (1800
        // - 48 - 10) = 258.
        int textHeight = y + actionSize / 2 + textPadding + titleView.getMeasuredHeight() + paddingBetweenTitle + descView.getMeasuredHeight();
        int maxTextHeight = getMeasuredHeight();
        if (textHeight >= maxTextHeight - ViewUtils.dpToPx(16)) {
            textBottomY = maxTextHeight - (y - actionSize / 2 - textPadding);
        } else {
            textBottomY = maxTextHeight - textHeight;
        }
        // The hidden state sits textBottomOffset lower, so show() slides the text up into place.
        set.setMargin(descView.getId(), ConstraintSet.BOTTOM, textBottomY - textBottomOffset);

        set.applyTo(this);
    }

    private Drawable getDrawable(View view, Drawable overlay, boolean needTint, boolean isSquare) {
        // With no overlay given, a bitmap taken from the view by ImageUtils is used, with isSquare
        // passed on.
        if (overlay == null) {
            Bitmap icon = ImageUtils.getBitmapFromView(view, isSquare);
            overlay = new BitmapDrawable(getResources(), icon);
        }
        if (needTint) {
            // Uses the styled tint, which is white unless the attribute is set.
            DrawableCompat.setTint(overlay, drawableTint);
        }
        return overlay;
    }

    /**
     * Plain View holding the centre and radius of its reveal circle; these values are read only by
     * CircleRevealTransition, not used for drawing.
     */
    private static class RevealView extends View {
        private int cx, cy, radius;

        public RevealView(Context context) {
            super(context);
        }

        public RevealView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RevealView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public RevealView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public int getCx() {
            return cx;
        }

        public void setCx(int cx) {
            this.cx = cx;
        }

        public int getCy() {
            return cy;
        }

        public void setCy(int cy) {
            this.cy = cy;
        }

        public int getRadius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }
    }

    /**
     * Records cx, cy and radius of RevealView targets before and after a scene change, and
     * animates a circular reveal from the start radius to the end radius around the end centre. In
     * show() this grows the action circle from 0 to actionSize / 2.
     */
    private static class CircleRevealTransition extends Transition {
        private static final String PROP_REVEAL_CX = "reveal_cx";
        private static final String PROP_REVEAL_CY = "reveal_cy";
        private static final String PROP_REVEAL_RADIUS = "reveal_radius";

        private static final String[] TRANSITION_PROPERTIES = {PROP_REVEAL_CX, PROP_REVEAL_CY, PROP_REVEAL_RADIUS};

        @Override
        public void captureStartValues(@NonNull TransitionValues transitionValues) {
            captureValues(transitionValues);
        }

        @Override
        public void captureEndValues(@NonNull TransitionValues transitionValues) {
            captureValues(transitionValues);
        }

        @Override
        public String[] getTransitionProperties() {
            return TRANSITION_PROPERTIES;
        }

        @Nullable
        @Override
        public Animator createAnimator(@NonNull ViewGroup sceneRoot, @Nullable TransitionValues startValues, @Nullable TransitionValues endValues) {
            // No animator is made when either scene lacks the view's values.
            if (startValues == null || endValues == null) {
                return null;
            }

            // The cast holds because both show() and hide() target only the two RevealViews with
            // this transition.
            RevealView revealView = ((RevealView) startValues.view);

            int cx = (Integer) endValues.values.get(PROP_REVEAL_CX);
            int cy = (Integer) endValues.values.get(PROP_REVEAL_CY);
            int radStart = (Integer) startValues.values.get(PROP_REVEAL_RADIUS);
            int radEnd = (Integer) endValues.values.get(PROP_REVEAL_RADIUS);

            return ViewAnimationUtils.createCircularReveal(revealView, cx, cy, radStart, radEnd);
        }

        private void captureValues(TransitionValues transitionValues) {
            // Views of any other type record nothing.
            if (transitionValues.view instanceof RevealView) {
                RevealView view = ((RevealView) transitionValues.view);
                transitionValues.values.put(PROP_REVEAL_CX, view.getCx());
                transitionValues.values.put(PROP_REVEAL_CY, view.getCy());
                transitionValues.values.put(PROP_REVEAL_RADIUS, view.getRadius());
            }
        }
    }
}
