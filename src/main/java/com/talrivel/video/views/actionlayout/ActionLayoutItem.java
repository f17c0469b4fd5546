package com.talrivel.video.views.actionlayout;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.utils.ViewUtils;
import com.utils.runnable.ObjRunnable;
import com.utils.runnable.ObjRunnable2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One use of the shared cancel/done bar: the views it hides while the bar is up, the views it
 * shows in their place and the views whose text it changes (blinks) meanwhile. Built with
 * newInstance()...create(); an always-shown item keeps the bar up and only reports the results.
 */
public class ActionLayoutItem {
    private static final long FADE_DURATION = 200L;

    private final List<View> viewsToHide;
    private final List<View> viewsToShow;
    private final List<View> viewsToBlink;
    private final boolean alwaysShown;
    private WeakReference<ViewGroup> actionLayoutRef = new WeakReference<>(null);
    private boolean shown;

    @Nullable
    private Runnable onShowFinished;
    @Nullable
    private ObjRunnable<Boolean> onHideFinished;
    @Nullable
    private ObjRunnable2<View, Boolean> onBlink;

    private ActionLayoutItem(Builder builder) {
        viewsToHide = Collections.unmodifiableList(new ArrayList<>(builder.viewsToHide));
        viewsToShow = Collections.unmodifiableList(new ArrayList<>(builder.viewsToShow));
        viewsToBlink = Collections.unmodifiableList(new ArrayList<>(builder.viewsToBlink));
        alwaysShown = builder.alwaysShown;
    }

    public static Builder newInstance() {
        return new Builder(false);
    }

    public static Builder newAlwaysShownInstance() {
        return new Builder(true);
    }

    /**
     * An item that is not always shown must hide something to make room for the bar.
     */
    public boolean invalid() {
        return !alwaysShown && viewsToHide.isEmpty();
    }

    public boolean isAlwaysShown() {
        return alwaysShown;
    }

    public boolean isShown() {
        return shown;
    }

    public void onShowFinished(@Nullable Runnable onShowFinished) {
        this.onShowFinished = onShowFinished;
    }

    /**
     * The callback gets true after done and false after cancel.
     */
    public void onHideFinished(@Nullable ObjRunnable<Boolean> onHideFinished) {
        this.onHideFinished = onHideFinished;
    }

    public void onBlink(@Nullable ObjRunnable2<View, Boolean> onBlink) {
        this.onBlink = onBlink;
    }

    public void addActionLayout(@Nullable ViewGroup actionLayout) {
        actionLayoutRef = new WeakReference<>(actionLayout);
    }

    /**
     * Puts the bar up: hides this item's views, shows its replacement views and blinks the others.
     */
    public void show(boolean animate) {
        shown = true;
        setVisible(viewsToHide, false, animate);
        setVisible(viewsToShow, true, animate);
        setVisible(actionLayoutRef.get(), true, animate);
        blink(true);
        if (onShowFinished != null) {
            onShowFinished.run();
        }
    }

    /**
     * Takes the bar down and puts the item's views back, then reports done (needHide true) or
     * cancel.
     */
    public void hide(boolean animate, boolean needHide) {
        shown = false;
        setVisible(actionLayoutRef.get(), false, animate);
        setVisible(viewsToShow, false, animate);
        setVisible(viewsToHide, true, animate);
        blink(false);
        proceed(needHide);
    }

    /**
     * Reports done (true) or cancel without touching the views; an always-shown bar stays up.
     */
    public void proceed(boolean needHide) {
        if (onHideFinished != null) {
            onHideFinished.run(needHide);
        }
    }

    private void blink(boolean blinked) {
        if (onBlink != null) {
            for (View view : viewsToBlink) {
                onBlink.run(view, blinked);
            }
        }
    }

    private static void setVisible(List<View> views, boolean visible, boolean animate) {
        for (View view : views) {
            setVisible(view, visible, animate);
        }
    }

    private static void setVisible(@Nullable View view, boolean visible, boolean animate) {
        if (view == null) {
            return;
        }
        if (animate) {
            ViewUtils.fade(view).withDuration(FADE_DURATION).run(visible);
        } else {
            ViewUtils.setVisible(view, visible);
        }
    }

    public static class Builder {
        private final boolean alwaysShown;
        private final List<View> viewsToHide = new ArrayList<>();
        private final List<View> viewsToShow = new ArrayList<>();
        private final List<View> viewsToBlink = new ArrayList<>();

        private Builder(boolean alwaysShown) {
            this.alwaysShown = alwaysShown;
        }

        /**
         * Null views are left out, so a layout without the view still works.
         */
        public Builder hide(@Nullable View view) {
            if (view != null) viewsToHide.add(view);
            return this;
        }

        public Builder show(@Nullable View view) {
            if (view != null) viewsToShow.add(view);
            return this;
        }

        public Builder blink(@Nullable View view) {
            if (view != null) viewsToBlink.add(view);
            return this;
        }

        @NonNull
        public ActionLayoutItem create() {
            return new ActionLayoutItem(this);
        }
    }
}
