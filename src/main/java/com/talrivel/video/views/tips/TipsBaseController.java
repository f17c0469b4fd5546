/*
 * Builds Tips and shows them in a TipsView at most once. The create overloads wrap the Tips
 * constructor and attach conditions; an Integer drawable id is resolved through ViewUtils, and
 * null means no drawable. The tryShowTips overloads fill in defaults and end in one of two
 * workers, one anchored to a View and one to a rectangle. Each worker skips a null or
 * already-shown tip. Otherwise, if any condition holds, it binds the texts, sets the action
 * drawable and anchor, shows the view after the tip's delay and marks the tip as shown.
 */
package com.talrivel.video.views.tips;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.utils.ViewUtils;

public class TipsBaseController {

    /**
     * No delay parameter, so the tip gets the default start delay of the four-argument Tips
     * constructor.
     */
    public static Tips create(String name, int titleId, int descId, Integer actionDrawable, Tips.Condition... conditions) {
        Tips tips = new Tips(name,
                titleId,
                descId,
                actionDrawable == null ? null : ViewUtils.getDrawable(actionDrawable)
        );
        tips.addConditions(conditions);
        return tips;
    }

    public static Tips create(String name, int titleId, int descId, long startDelay, Integer actionDrawable, Tips.Condition... conditions) {
        // Resolves the id, then delegates to the Drawable overload so both share one construction
        // path.
        return create(name,
                titleId,
                descId,
                startDelay,
                actionDrawable == null ? null : ViewUtils.getDrawable(actionDrawable),
                conditions);
    }

    public static Tips create(String name, int titleId, int descId, long startDelay, Drawable drawable, Tips.Condition... conditions) {
        Tips tips = new Tips(name, titleId, descId, startDelay, drawable);
        tips.addConditions(conditions);
        return tips;
    }

    public static boolean tryShowTips(TipsView tipsView,
                                      View anchor,
                                      Tips tips) {
        // Defaults: no click action, drawable animation on, drawable used as the anchor's
        // background, and offsets of -1 set by the six-argument overload.
        return tryShowTips(tipsView, anchor, tips, null, true, true);
    }

    public static boolean tryShowTips(TipsView tipsView,
                                      View anchor,
                                      Tips tips,
                                      Runnable clickAction) {
        return tryShowTips(tipsView, anchor, tips, clickAction, true, true);
    }

    public static boolean tryShowTips(TipsView tipsView,
                                      View anchor,
                                      Tips tips,
                                      Runnable clickAction,
                                      boolean enableActionDrawableAnimation) {
        return tryShowTips(tipsView, anchor, tips, clickAction, enableActionDrawableAnimation, true);
    }

    /**
     * Rectangle variant: changeActionDrawable gets no anchor view, background use forced on and
     * offsets of -1, and setAnchor gets no click action.
     */
    public static boolean tryShowTips(TipsView tipsView,
                                      int anchorLeft,
                                      int anchorTop,
                                      int anchorRight,
                                      int anchorBottom,
                                      Tips tips, boolean enableActionDrawableAnimation) {
        // Returns false only when the tip is null or its name is already marked as shown in the
        // tips preferences.
        if (tips == null || tips.isShowed(TipsUtils.getPrefs())) {
            return false;
        }
        // When no condition holds, nothing is shown or saved, so a later call can try again; the
        // method still returns true in that case.
        if (tips.checkConditions()) {
            tipsView.bind(tips.getTitleId(), tips.getDescId());
            tipsView.changeActionDrawable(
                    null,
                    tips.getActionDrawable(),
                    enableActionDrawableAnimation,
                    true,
                    -1,
                    -1);
            tipsView.setAnchor(anchorLeft, anchorTop, anchorRight, anchorBottom, null);
            tipsView.show(tips.getStartDelay());
            // The tip is marked as shown when the delayed show is requested, not when the delay
            // ends, so the next call returns false straight away.
            tips.show(TipsUtils.getPrefs());
        }
        return true;
    }

    public static boolean tryShowTips(TipsView tipsView,
                                      View anchor,
                                      Tips tips,
                                      Runnable clickAction,
                                      boolean enableActionDrawableAnimation,
                                      boolean useActionDrawableAsBackgroundOfAnchor) {
        return tryShowTips(tipsView,
                anchor,
                tips,
                clickAction,
                enableActionDrawableAnimation,
                useActionDrawableAsBackgroundOfAnchor,
                -1, -1);
    }

    public static boolean tryShowTips(TipsView tipsView,
                                      View anchor,
                                      Tips tips,
                                      Runnable clickAction,
                                      boolean enableActionDrawableAnimation,
                                      boolean useActionDrawableAsBackgroundOfAnchor,
                                      int anchorLeftOffsetDp,
                                      int anchorTopOffsetDp) {
        // Same gate as the rectangle variant: a null or already-shown tip returns false without
        // touching the view.
        if (tips == null || tips.isShowed(TipsUtils.getPrefs())) {
            return false;
        }
        if (tips.checkConditions()) {
            tipsView.bind(tips.getTitleId(), tips.getDescId());
            // The anchor view and its dp offsets go to the view along with the animation and
            // background choices.
            tipsView.changeActionDrawable(
                    anchor,
                    tips.getActionDrawable(),
                    enableActionDrawableAnimation,
                    useActionDrawableAsBackgroundOfAnchor,
                    anchorLeftOffsetDp,
                    anchorTopOffsetDp);
            tipsView.setAnchor(anchor, clickAction);
            tipsView.show(tips.getStartDelay());
            tips.show(TipsUtils.getPrefs());
        }
        return true;
    }
}
