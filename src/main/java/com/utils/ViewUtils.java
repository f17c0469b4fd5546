/*
 * Static helpers for Android views, resources and windows. They find views by id, tag or class in
 * a view tree, and read dimensions, colors, drawables and theme attributes. They also toggle
 * visibility, enabled and text state, and adjust margins, padding and system bars. Most
 * state-changing helpers skip null views, call the setter only when the current value differs, and
 * wrap the change in a lambda passed to Executor.runInUIThread. Fades are set up through the
 * nested FadeConfig builder, which calls the private setVisibleFade overloads that hand the
 * animation to AnimateUtils.fade. The shared mutable state is the toast processor that every
 * showToast overload ends in, which setToastProcessor replaces.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.utils.animations.AnimateUtils;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ViewUtils {
    private static final String TAG = Log.getTag(ViewUtils.class);

    /**
     * Applies a text appearance style to a TextPaint. Color and size default to 0 when the style
     * lacks them. The font family and text style feed Typeface.create, with -1 as the style when
     * none is set. The TypedArray is recycled at the end because obtained arrays must be returned
     * once read.
     */
    public static void setTextAppearance(@NonNull Context ctx, @NonNull TextPaint tp, int appearance) {
        TypedArray appearanceAttrs = ctx.obtainStyledAttributes(appearance, R.styleable.TextAppearance);

        tp.setColor(appearanceAttrs.getColor(R.styleable.TextAppearance_android_textColor, 0));
        tp.setTextSize(appearanceAttrs.getDimensionPixelSize(R.styleable.TextAppearance_android_textSize, 0));

        String fontFamily = appearanceAttrs.getString(R.styleable.TextAppearance_android_fontFamily);
        appearanceAttrs.getInt(R.styleable.TextAppearance_android_typeface, -1);
        int tsi = appearanceAttrs.getInt(R.styleable.TextAppearance_android_textStyle, -1);

        tp.setTypeface(Typeface.create(fontFamily, tsi));

        appearanceAttrs.recycle();
    }

    /**
     * The view is cast to ViewGroup, so it must be one; the search covers all descendants and
     * ignores tags.
     */
    public static @Nullable <T extends View> T findViewById(@NonNull View view, int viewId) {
        return findViewByIdAndTag((ViewGroup) view, viewId, null);
    }

    /**
     * Same search as findViewById, but it always recurses and throws IllegalArgumentException
     * instead of returning null.
     */
    public static @NonNull <T extends View> T findViewByIdOrThrow(@NonNull View view, int viewId) {
        return findViewByIdOrThrow((ViewGroup) view, viewId, true);
    }

    /**
     * With recursive false, only the direct children of the view are checked.
     */
    public static @NonNull <T extends View> T findViewByIdOrThrow(@NonNull View view, int viewId, boolean recursive) {
        T foundView = findViewByIdAndTag((ViewGroup) view, viewId, null, recursive);
        if (foundView == null) {
            throw new IllegalArgumentException("View not found");
        } else {
            return foundView;
        }
    }

    /**
     * Searches from the window's decor view rather than the content frame.
     */
    public static @Nullable <T extends View> T findViewById(@NonNull Activity activity, int viewId) {
        return findViewByIdAndTag((ViewGroup) activity.getWindow().getDecorView(), viewId, null);
    }

    public static @NonNull <T extends View> T findViewByIdOrThrow(@NonNull Activity activity, int viewId) {
        T foundView = findViewByIdAndTag((ViewGroup) activity.getWindow().getDecorView(), viewId, null);
        if (foundView == null) {
            throw new IllegalArgumentException("View not found");
        } else {
            return foundView;
        }
    }

    /**
     * A null tag matches any tag; otherwise the child's tag must be equal to it by equals.
     */
    public static @Nullable <T extends View> T findViewByIdAndTag(ViewGroup viewGroup, int id, Object tag) {
        return findViewByIdAndTag(viewGroup, id, tag, true);
    }

    /**
     * Searches level by level within each subtree: all direct children are compared before any
     * child group is entered, then the groups are searched in child order. Example: if the direct
     * child at index 3 and a grandchild under index 0 share the id, index 3 wins. A null group
     * returns null.
     */
    public static @Nullable <T extends View> T findViewByIdAndTag(ViewGroup viewGroup, int id, Object tag, boolean includeChildGroups) {
        if (viewGroup != null) {
            // Child groups are gathered here so that the descent happens only after every sibling
            // has been checked.
            List<ViewGroup> childGroups = new ArrayList<>(8);
            for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
                View child = viewGroup.getChildAt(i);

                if (child.getId() == id) {
                    Object childTag = child.getTag();
                    // An id match with a different tag does not end the search; if the child is a
                    // group it is still queued below.
                    if (tag == null || tag.equals(childTag)) return (T) child;
                }

                if (includeChildGroups && child instanceof ViewGroup) {
                    childGroups.add((ViewGroup) child);
                }
            }

            if (includeChildGroups) {
                for (ViewGroup child : childGroups) {
                    // The three-argument overload always recurses, which agrees with
                    // includeChildGroups being true here.
                    T foundChild = findViewByIdAndTag(child, id, tag);
                    if (foundChild != null) return foundChild;
                }
            }
        }

        return null;
    }

    public static int getDimension(@DimenRes int dimenResId) {
        return getDimension(PackageUtils.getAppContext(), dimenResId);
    }

    /**
     * A resource id of 0 yields 0 without touching resources; otherwise getDimensionPixelSize
     * converts the value to whole pixels.
     */
    public static int getDimension(@Nullable Context ctx, @DimenRes int dimenResId) {
        return dimenResId != 0 ? ctx.getResources().getDimensionPixelSize(dimenResId) : 0;
    }

    public static int getDimensionsSum(@DimenRes int... dimenResIds) {
        return getDimensionsSum(PackageUtils.getAppContext(), dimenResIds);
    }

    /**
     * Ids of 0 are skipped, so optional dimensions can be passed as 0. Example: ids resolving to
     * 8px and 16px, plus a 0, give 24.
     */
    public static int getDimensionsSum(@NonNull Context ctx, @DimenRes int... dimenResIds) {
        int result = 0;
        for (int dimenResId : dimenResIds) {
            if (dimenResId != 0) {
                result += ctx.getResources().getDimensionPixelSize(dimenResId);
            }
        }
        return result;
    }

    /**
     * Reads the resource as a raw float through a TypedValue with references resolved; an id of 0
     * gives 0.
     */
    public static float getDimensionAsFloat(@Nullable Context ctx, @DimenRes int dimenResId) {
        if (dimenResId != 0) {
            TypedValue value = new TypedValue();
            ctx.getResources().getValue(dimenResId, value, true);
            return value.getFloat();
        } else {
            return 0;
        }
    }

    @ColorInt
    public static int getColor(@ColorRes int colorResId) {
        return getColor(PackageUtils.getAppContext(), colorResId);
    }

    @ColorInt
    @SuppressWarnings("deprecation")
    public static int getColor(@NonNull Context ctx, @ColorRes int colorResId) {
        return ContextCompat.getColor(ctx, colorResId);
    }

    /**
     * Unparseable input returns 0, which is fully transparent black.
     */
    @ColorInt
    public static int getColor(@NonNull String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Returns TypedValue.data, the packed color when the attribute holds a color. If resolution
     * fails, the fresh TypedValue still holds 0, and that is returned.
     */
    @ColorInt
    public static int getThemeColor(@NonNull Context ctx, @AttrRes int colorAttrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = ctx.getTheme();
        theme.resolveAttribute(colorAttrId, typedValue, true);
        return typedValue.data;
    }

    /**
     * Returns the resource id the attribute points to, or 0 when it resolves to an inline value or
     * does not resolve.
     */
    public static int getAttrValue(@NonNull Context ctx, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = ctx.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Chains getAttrValue and getDimension, so an attribute without a resource id gives 0 rather
     * than a resource lookup.
     */
    public static int getThemeDimen(@NonNull Context ctx, @AttrRes int dimenAttrId) {
        return getDimension(ctx, getAttrValue(ctx, dimenAttrId));
    }

    public static @NonNull Drawable getDrawable(@DrawableRes int drawableResId) {
        return getDrawable(PackageUtils.getAppContext(), drawableResId);
    }

    /**
     * When a color is given, a new drawable is made from the constant state and mutated again, so
     * tinting it leaves other drawables that share that state unchanged. A drawable without a
     * constant state is returned untinted.
     */
    public static @NonNull Drawable getDrawable(@DrawableRes int drawableResId, @ColorRes int colorResId) {
        Drawable drawable = getDrawable(drawableResId);
        if (colorResId != 0) {
            Drawable.ConstantState constantState = drawable.mutate().getConstantState();
            if (constantState != null) {
                int colorId = getColor(colorResId);
                drawable = constantState.newDrawable().mutate();
                DrawableCompat.setTint(drawable, colorId);
            }
        }
        return drawable;
    }

    @SuppressWarnings("deprecation")
    public static @NonNull Drawable getDrawable(@NonNull Context ctx, @DrawableRes int drawableResId) {
        return AppCompatResources.getDrawable(ctx, drawableResId);
    }

    /**
     * The single-element attribute array makes index 0 of the TypedArray that attribute, which is
     * why index 0 is passed below.
     */
    public static @Nullable Drawable getDrawable(@NonNull Context ctx, @StyleRes int style, @AttrRes int attr) {
        TypedArray attrs = ctx.getTheme().obtainStyledAttributes(style, new int[]{ attr });
        Drawable drawable = getDrawable(ctx, attrs, 0);
        attrs.recycle();
        return drawable;
    }

    /**
     * An attribute without a resource gives null.
     */
    public static @Nullable Drawable getDrawable(@NonNull Context ctx, @NonNull TypedArray attrs, int index) {
        int iconId = attrs.getResourceId(index, 0);
        return iconId != 0 ? getDrawable(ctx, iconId) : null;
    }

    public static @NonNull Drawable getSelector(@ColorInt int normalColor, @ColorInt int pressedColor, @ColorInt int disabledColor, @DrawableRes int drawableResId) {
        return getSelector(PackageUtils.getAppContext(), normalColor, pressedColor, disabledColor, drawableResId);
    }

    /**
     * Wraps and mutates the drawable so the tint list applies only to this instance. A
     * ColorStateList uses the first row whose states match, so the row order decides the color. An
     * enabled pressed view skips row one, which requires not pressed, and gets pressedColor. Any
     * disabled view falls to the third row.
     */
    public static @NonNull Drawable getSelector(@NonNull Context ctx, @ColorInt int normalColor, @ColorInt int pressedColor, @ColorInt int disabledColor, @DrawableRes int drawableResId) {
        Drawable drawable = DrawableCompat.wrap(getDrawable(ctx, drawableResId)).mutate();
        int[][] states = {
                { android.R.attr.state_enabled, -android.R.attr.state_pressed }, // enabled not pressed
                { android.R.attr.state_enabled, android.R.attr.state_pressed }, // enabled pressed
                { -android.R.attr.state_enabled }, // disabled
        };
        int[] colors = {
                normalColor,
                pressedColor,
                disabledColor,
        };
        ColorStateList myList = new ColorStateList(states, colors);
        DrawableCompat.setTintList(drawable, myList);
        return drawable;
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity or a context that is not a
     * ContextWrapper, then casts that context. The view's context chain must therefore contain an
     * Activity.
     */
    public static @NonNull Activity getParentActivity(@NonNull View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    public static boolean hasValidActivity(@NonNull View view) {
        return isValidActivity(getParentActivity(view));
    }

    /**
     * True only for a non-null activity that is neither finishing nor destroyed.
     */
    public static boolean isValidActivity(@Nullable Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static ViewGroup getActivityView(@NonNull Activity activity) {
        // Returns the first child of the android.R.id.content frame; the cast requires that child
        // to be a ViewGroup.
        View decorView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) decorView;
    }

    /**
     * Walks up from the view's parent, so the fragment's root view does not count as inside
     * itself. A fragment with no view never equals a non-null parent, so the result is false.
     */
    public static boolean isParentOf(@NonNull Fragment fragment, @NonNull View view) {
        View fragmentView = fragment.getView();
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == fragmentView) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Returns the nearest ancestor that ClassUtils.isInstanceOf accepts for the class, passed
     * through ClassUtils.castOrNull. When no ancestor matches, the loop ends with parent null.
     */
    public static @Nullable <T> T getParentView(@NonNull View view, Class<T> viewClass) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (ClassUtils.isInstanceOf(parent, viewClass)) {
                break;
            } else {
                parent = parent.getParent();
            }
        }
        return ClassUtils.castOrNull(parent);
    }

    /**
     * The parent, cast to ViewGroup, goes to Executor.doIfExists; a view with no parent passes
     * null there.
     */
    public static void detachView(@NonNull View view) {
        Executor.doIfExists((ViewGroup)view.getParent(), (parent) -> parent.removeView(view));
    }

    /**
     * A view already inside newParent is left in place. Otherwise it is first removed from its old
     * parent, because addView refuses a child that still has a parent.
     */
    public static void attachView(@NonNull ViewGroup newParent, @NonNull View view) {
        ViewGroup previousParent = (ViewGroup)view.getParent();
        if (previousParent != null) {
            if (previousParent == newParent) return;
            previousParent.removeView(view);
        }
        newParent.addView(view);
    }

    /**
     * Starts at the content frame, so only the activity's own layout is searched.
     */
    public static @Nullable <T extends View> T findViewByClass(@NonNull Activity activity, @NonNull Class viewType) {
        return ViewUtils.findViewByClass((ViewGroup)activity.findViewById(android.R.id.content), viewType);
    }

    /**
     * Depth-first in child order. The first view whose class is viewType or a subclass wins, and a
     * matching group is returned without searching inside it.
     */
    public static @Nullable <T extends View> T findViewByClass(@NonNull ViewGroup parent, Class viewType) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childAt = parent.getChildAt(i);

            if (viewType.isAssignableFrom(childAt.getClass())) {
                return (T)parent.getChildAt(i);
            }
            else if (childAt instanceof ViewGroup) {
                T childResult = findViewByClass((ViewGroup)childAt, viewType);
                if (childResult != null) return childResult;
            }
        }
        return null;
    }

    public static @NonNull <T extends View> List<T> findViewsByClass(@NonNull Activity activity, @NonNull Class viewType) {
        return ViewUtils.findViewsByClass((ViewGroup)activity.findViewById(android.R.id.content), viewType);
    }

    /**
     * Collects every match depth-first in child order. A matching group is added, but its
     * descendants are not searched, so matches nested inside it are left out. Returns an empty
     * list when nothing matches.
     */
    public static @NonNull <T extends View> List<T> findViewsByClass(@NonNull ViewGroup viewGroup, Class viewType) {
        List<T> resultViews = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);

            if (viewType.isAssignableFrom(childAt.getClass())) {
                resultViews.add((T)childAt);
            }
            else if (childAt instanceof ViewGroup) {
                List<T> childResults = findViewsByClass((ViewGroup)childAt, viewType);
                resultViews.addAll(childResults);
            }
        }
        return resultViews;
    }

    @SuppressWarnings("unchecked")
    public static @Nullable <T> T getFieldValueByClass(@NonNull Object object, @NonNull Class clazz) {
        Class<?> serviceClass = object.getClass();
        Field targetField = null;

        while (serviceClass != null) {
            Field matchingField = null;
            try {
                for (Field field: serviceClass.getDeclaredFields()) {
                    if (clazz.isAssignableFrom(field.getType())) {
                        matchingField = field;
                        break;
                    }
                }
            } catch (SecurityException e) {
                // A class whose fields cannot be listed is skipped, and its superclass is tried.
                serviceClass = serviceClass.getSuperclass();
                continue;
            }

            if (matchingField != null) {
                targetField = matchingField;
                try {
                    targetField.setAccessible(true);
                    break;
                }
                catch (SecurityException e) {
                    // keep the inaccessible field and look further in the superclasses
                }
            }
            // Reached when this class had no matching field or its match could not be made
            // accessible.
            serviceClass = serviceClass.getSuperclass();
        }

        // The field read is the last one found, accessible or not. A read that fails with
        // IllegalAccessException returns null, as does finding no match.
        if (targetField != null) {
            try {
                return (T) targetField.get(object);
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    public static void setImageResource(@Nullable ImageView view, @DrawableRes int iconResId) {
        if (view != null) view.setImageResource(iconResId);
    }

    /**
     * The drawable comes from the application context, while the color is read from the view's
     * resources.
     */
    public static void setImageResource(@Nullable ImageView view, @DrawableRes int iconResId, @ColorRes int colorResId) {
        if (view != null) {
            Drawable drawable = getDrawable(iconResId);
            TintUtils.tintDrawable(drawable, view.getResources().getColor(colorResId));
            view.setImageDrawable(drawable);
        }
    }

    /**
     * The child is searched for in the whole subtree of parent; a missing child is ignored because
     * setVisible skips null.
     */
    public static void setVisible(@NonNull ViewGroup parent, int childId, boolean visible) {
        setVisible(findViewById(parent, childId), visible, false);
    }

    public static void setVisible(@Nullable List<View> views, boolean visible) {
        // Lists that ArrayUtils.isEmpty reports as empty are skipped.
        if (!ArrayUtils.isEmpty(views)) {
            ArrayUtils.forEach(views, (view) -> setVisible(view, visible));
        }
    }

    public static void setVisible(@Nullable View view, boolean visible) {
        setVisible(view, visible, false);
    }

    public static void setVisibleNoGone(@Nullable View view, boolean visible) {
        setVisible(view, visible, true);
    }

    /**
     * Hiding uses GONE, or INVISIBLE when noGone is set, which keeps the view's layout space. The
     * comparison and setVisibility both run inside the lambda given to Executor.runInUIThread, and
     * the setter is skipped when the visibility already matches.
     */
    private static void setVisible(@Nullable View view, boolean visible, boolean noGone) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                final int targetVisibility = visible
                        ? View.VISIBLE
                        : noGone
                                ? View.INVISIBLE
                                : View.GONE;
                if (view.getVisibility() != targetVisibility) {
                    view.setVisibility(targetVisibility);
                }
            });
        }
    }

    /**
     * Uses the FadeConfig defaults: 200 ms, full alpha, and GONE after hiding.
     */
    public static void setVisibleFade(@Nullable View view, boolean visible) {
        fade(view).run(visible);
    }

    public static void setVisibleFade(@Nullable View view, boolean visible, Runnable finishCallback) {
        fade(view).withCallback(finishCallback).run(visible);
    }

    /**
     * The callback goes only to the last view, index size - 1, so it is tied to one fade per
     * batch. With three views, indexes 0 and 1 get null and index 2 gets the callback. An empty
     * list starts no fades and never calls the callback.
     */
    private static void setVisibleFade(@Nullable List<View> views, boolean visible, float maxAlpha, long duration, int finishVisibility, @Nullable Runnable callback) {
        int size = views.size();
        ArrayUtils.forEach(views, (view, index) -> {
            setVisibleFade(view, visible, maxAlpha, duration, finishVisibility, index < size - 1 ? null : callback);
        });
    }

    /**
     * A hidden view being shown is first set to alpha 0 and made VISIBLE, so the fade starts from
     * transparent. When hiding, the end action applies finishVisibility, restores alpha to 1 so a
     * later plain setVisible shows the view opaque, and then runs the callback. When showing, the
     * callback goes straight to AnimateUtils.fade, with a start delay of 0.
     */
    private static void setVisibleFade(@Nullable View view, boolean visible, float maxAlpha, long duration, int finishVisibility, @Nullable Runnable callback) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                if (visible && view.getVisibility() != View.VISIBLE) {
                    view.setAlpha(0f);
                    view.setVisibility(View.VISIBLE);
                }
                AnimateUtils.fade(view, visible, maxAlpha, duration, 0L, visible ? callback : () -> {
                    view.setVisibility(finishVisibility);
                    view.setAlpha(1);
                    if (callback != null) callback.run();
                });
            });
        }
    }

    public static FadeConfig fade(@Nullable View view) {
        return new FadeConfig(view);
    }

    public static FadeConfig fade(@Nullable List<View> views) {
        return new FadeConfig(views);
    }

    /**
     * Fade builder. It collects views at construction, and each option method changes one field
     * and returns this. Then run, show or hide starts the fade on every collected view with the
     * current options, so options must be set before those calls.
     */
    public static class FadeConfig {
        /**
         * Holds its own list, so later changes to the list given to the constructor do not reach
         * it.
         */
        private final List<View> views = new ArrayList<>();
        /**
         * Fade length in milliseconds; quick sets it to 100.
         */
        private long duration = 200L;
        private float maxAlpha = 1f;
        /**
         * Visibility applied when a hide finishes; noGone switches it to INVISIBLE. It is not used
         * when showing.
         */
        private int finishVisibility = View.GONE;
        private Runnable finishCallback = null;

        public FadeConfig(@Nullable View view) {
            if (view != null) views.add(view);
        }

        public FadeConfig(@Nullable List<View> views) {
            if (!ArrayUtils.isEmpty(views)) this.views.addAll(views);
        }

        public FadeConfig quick() {
            return withDuration(100L);
        }

        public FadeConfig withDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Passed to AnimateUtils.fade as maxAlpha; the end action of a hide still resets alpha to
         * 1.
         */
        public FadeConfig limitAlpha(float maxAlpha) {
            this.maxAlpha = maxAlpha;
            return this;
        }

        public FadeConfig noGone() {
            return withFinishVisibility(View.INVISIBLE);
        }

        public FadeConfig withFinishVisibility(int finishVisibility) {
            this.finishVisibility = finishVisibility;
            return this;
        }

        /**
         * Given only to the fade of the last view in the list.
         */
        public FadeConfig withCallback(Runnable finishCallback) {
            this.finishCallback = finishCallback;
            return this;
        }

        public void run(boolean visible) {
            if (visible) show();
            else hide();
        }

        public void hide() {
            ViewUtils.setVisibleFade(views, false, maxAlpha, duration, finishVisibility, finishCallback);
        }

        public void show() {
            ViewUtils.setVisibleFade(views, true, maxAlpha, duration, finishVisibility, finishCallback);
        }
    }

    public static boolean isVisible(@Nullable View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Switches alpha between 1 and 0 without changing visibility, so the view keeps its layout
     * space.
     */
    public static void setAlpha(@Nullable View view, boolean enabled) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                float targetAlpha = enabled ? 1f : 0f;
                if (view.getAlpha() != targetAlpha) {
                    view.setAlpha(targetAlpha);
                }
            });
        }
    }

    /**
     * Applies the state to the view and recursively to its descendants, but only when the view's
     * own state changes. A group that is already enabled leaves any disabled children disabled.
     * Each recursive call passes its own lambda to Executor.runInUIThread.
     */
    public static void setEnabled(@Nullable View view, boolean enabled) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                if (view.isEnabled() != enabled) {
                    view.setEnabled(enabled);
                    if (view instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup)view;
                        for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
                            setEnabled(viewGroup.getChildAt(i), enabled);
                        }
                    }
                }
            });
        }
    }

    public static void setSelected(@Nullable View view, boolean selected) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                if (view.isSelected() != selected) {
                    view.setSelected(selected);
                }
            });
        }
    }

    public static boolean isEnabled(@Nullable View view) {
        return view != null && view.isEnabled();
    }

    /**
     * Unlike most setters here, this one is not routed through Executor and does not compare
     * first.
     */
    public static void setTextColor(@Nullable TextView textView, int newColor) {
        if (textView != null) {
            textView.setTextColor(newColor);
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal and otherwise compares content, so the text is
     * set only when it changes.
     */
    public static void setText(@Nullable TextView textView, @Nullable CharSequence text) {
        if (textView != null) {
            Executor.runInUIThread(() -> {
                if (!TextUtils.equals(textView.getText(), text)) {
                    textView.setText(text);
                }
            });
        }
    }

    /**
     * A string id of 0 clears the text by setting null.
     */
    public static void setText(@Nullable TextView textView, @StringRes int textId) {
        if (textId != 0) setText(textView, PackageUtils.getString(textId));
        else setText(textView, null);
    }

    /**
     * With id 0, it checks that the text is empty; otherwise, that the text equals the resolved
     * string. A null view gives false in both cases.
     */
    public static boolean hasText(@Nullable TextView textView, @StringRes int textId) {
        return textId != 0
                ? textView != null && TextUtils.equals(textView.getText(), PackageUtils.getString(textId))
                : textView != null && TextUtils.isEmpty(textView.getText());
    }

    /**
     * An id with no item in the menu is ignored.
     */
    public static void setMenuVisible(@NonNull Menu menu, int itemId, boolean visible) {
        MenuItem menuItem;
        if ((menuItem = menu.findItem(itemId)) != null) {
            menuItem.setVisible(visible);
        }
    }

    public static void setMenuVisible(@Nullable MenuItem menuItem, boolean visible) {
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    public static void setMenuChecked(@NonNull Menu menu, int itemId, boolean checked) {
        MenuItem menuItem;
        if ((menuItem = menu.findItem(itemId)) != null) {
            menuItem.setChecked(checked);
        }
    }

    /**
     * The work is posted to the parent so the hit rect is read after any pending layout. The rect
     * grows by each amount in parent coordinates: a hit rect of 10,10,50,50 with all four amounts
     * 5 becomes 5,5,55,55. The parent holds a single TouchDelegate, so a later call for a sibling
     * replaces this one.
     */
    public static void expandTouchArea(@NonNull final View view, final int left, int right, int top, int bottom) {
        View parent = (View) view.getParent();
        if(parent == null) {
            return;
        }

        parent.post( new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);

                bounds.top -= top;
                bounds.left -= left;
                bounds.right += right;
                bounds.bottom += bottom;

                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }

    /**
     * Held in a SuspendValue built from doGetScreenSize; getScreenSize returns its value.
     */
    private final static SuspendValue<Point> screenSize = new SuspendValue<>(ViewUtils::doGetScreenSize);

    public static @NonNull Point getScreenSize() {
        return screenSize.get();
    }

    /**
     * getRealSize reports the whole display, including the system bars.
     */
    private static @NonNull Point doGetScreenSize() {
        Point screenSize = new Point();
        WindowManager manager = (WindowManager) PackageUtils.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getRealSize(screenSize);
        return screenSize;
    }

    /**
     * Computed on each call. getSize gives the area available to the app, which can be smaller
     * than getScreenSize when system decorations take space.
     */
    public static @NonNull Point getDisplayViewSize() {
        Point screenSize = new Point();
        WindowManager manager = (WindowManager) PackageUtils.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getSize(screenSize);
        return screenSize;
    }

    public static @NonNull Point getLocationOnScreen(@NonNull View view) {
        int[] coords = new int[2];
        view.getLocationOnScreen(coords);
        int x = coords[0];
        int y = coords[1];
        return new Point(x, y);
    }

    /**
     * Derives a bold or a normal variant from the current typeface, keeping its family.
     */
    public static void setTextBold(TextView textView, boolean bold) {
        Typeface typeface = textView.getTypeface();
        textView.setTypeface(Typeface.create(typeface, bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * Only before Lollipop, and only for a GradientDrawable, the radius becomes a quarter of the
     * dimension and the size a square of it. Example: 40 gives radius 10 and a 40 by 40 size, with
     * the int cast dropping any fraction. Otherwise the drawable is returned unchanged.
     */
    public static Drawable getGradientDrawable(@DrawableRes int drawableId, float dimension) {
        Drawable drawable = getDrawable(drawableId);
        if (drawable instanceof GradientDrawable && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable gradientDrawable = (GradientDrawable)drawable;
            gradientDrawable.setGradientRadius(dimension / 4f);
            gradientDrawable.setSize((int)dimension, (int)dimension);
        }
        return drawable;
    }

    /**
     * Replaces the left padding and keeps the other three sides.
     */
    public static void setPaddingStart(View view, int paddingLeft) {
        view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingEnd(View view, int paddingRight) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), paddingRight, view.getPaddingBottom());
    }

    public static void setPaddingBottom(View view, int paddingBottom) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom);
    }

    /**
     * Clears focus from whichever view in the activity holds it before requesting focus here; the
     * activity comes from getParentActivity.
     */
    public static void requestFocus(@NonNull View view) {
        Activity activity = getParentActivity(view);
        View currentFocusView = activity.getCurrentFocus();
        if (currentFocusView != null) {
            currentFocusView.clearFocus();
        }
        view.requestFocus();
    }

    public static void makeTranslucent(@NonNull Activity activity, boolean on) {
        makeTranslucentFull(activity, on, false);
    }

    public static void makeTranslucentFull(@NonNull Activity activity, boolean on) {
        makeTranslucentFull(activity, on, true);
    }

    /**
     * Sets or clears the translucent status flag, and the translucent navigation flag when
     * navigationBar is true. Does nothing below Lollipop.
     */
    private static void makeTranslucentFull(@NonNull Activity activity, boolean on, boolean navigationBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            if (on) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (navigationBar) window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (navigationBar) window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    /**
     * Looks up the platform dimen named status_bar_height; returns 0 when it is absent or below
     * Lollipop.
     */
    public static int getStatusBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context context = PackageUtils.getAppContext();
            int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightId != 0) {
                return context.getResources().getDimensionPixelSize(statusBarHeightId);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public static void setStatusBarColor(@NonNull Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The window paints the status bar color only when it draws the system bar backgrounds
            // itself, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Only views with MarginLayoutParams change. With add true, the value is added: a margin of 8
     * and a topMargin of 4 give 12. With add false, 4 replaces it.
     */
    public static void setMarginTop (@NonNull View view, int topMargin, boolean add) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, add ? p.topMargin + topMargin : topMargin, p.rightMargin, p.bottomMargin);
        }
    }

    public static void setMarginBottom (@NonNull View view, int bottomMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
        }
    }

    public static void setMarginRight(@NonNull View view, int rightMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, rightMargin, p.bottomMargin);
        }
    }

    /**
     * The start edge is the right side in right-to-left layouts.
     */
    public static void setMarginStart(@NonNull View view, int startMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMarginStart(startMargin);
        }
    }

    /**
     * densityDpi divided by 160, the baseline density: 480 dpi gives 3.0.
     */
    public static float getDensityFactor() {
        return (float)PackageUtils.getAppContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * At a factor of 3.0, 16 dp becomes 48 px. At 1.5, 15 dp is 22.5, which Math.round makes 23.
     */
    public static int dpToPx(int dp) {
        return Math.round((dp) * ViewUtils.getDensityFactor());
    }

    /**
     * Returns all descendants depth-first, each parent before its children. An empty or null tag
     * keeps every view; otherwise only views whose tag equals it are kept. Groups that don't match
     * are still searched.
     */
    public static List<View> getChildren(@NonNull ViewGroup viewGroup, @Nullable String tag) {
        int count = viewGroup.getChildCount();
        List<View> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (TextUtils.isEmpty(tag) || tag.equals(child.getTag())) result.add(child);
            if (child instanceof ViewGroup) result.addAll(getChildren((ViewGroup) child, tag));
        }
        return result;
    }

    /**
     * Screen-coordinate bounds built from getLocationOnScreen and the current width and height.
     */
    public static Rect getScreenBounds(View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        int width = view.getWidth();
        int height = view.getHeight();
        return new Rect(pos[0], pos[1], pos[0] + width, pos[1] + height);
    }

    /**
     * x1 and y1 are screen coordinates, converted for each target by subtracting its screen left
     * and top. A touch at 120,300 over a child at left 100, top 250 ripples at 20,50. A view with
     * id ripple_content takes priority. Otherwise, each child tagged with the
     * tag_ripple_content_child string whose bounds contain the rounded point ripples.
     */
    public static void rippleContent(@NonNull View view, float x1, float y1) {
        View rippleContent;
        if ((rippleContent = view.findViewById(R.id.ripple_content)) != null) {
            Rect contentBounds = getScreenBounds(rippleContent);
            rippleView(rippleContent, x1 - contentBounds.left, y1 - contentBounds.top);
        } else if (view instanceof ViewGroup) {
            List<View> rippleChildren = getChildren((ViewGroup) view, PackageUtils.getString(R.string.tag_ripple_content_child));
            for (View rippleChild : rippleChildren) {
                Rect contentBounds = getScreenBounds(rippleChild);
                if (contentBounds.contains(Math.round(x1), Math.round(y1))) {
                    rippleView(rippleChild, x1 - contentBounds.left, y1 - contentBounds.top);
                }
            }
        }
    }

    public static void rippleView(View view, float x, float y) {
        rippleView(view, x, y, null);
    }

    /**
     * Runs through Executor.runInUIThreadAsync with 1L. It does nothing, callback included, when
     * the view is null or its activity is finishing or destroyed. The view is forced VISIBLE for
     * the ripple. For a RippleDrawable, the hotspot is set, pressed is toggled, and visibility is
     * restored after AnimateUtils.RIPPLE_DURATION; the callback is scheduled without waiting.
     * Other backgrounds go through AnimateUtils.togglePressedState.
     */
    public static void rippleView(View view, float x, float y, Runnable callback) {
        Executor.runInUIThreadAsync(() -> {
            if (view != null && hasValidActivity(view)) {
                Drawable background;
                if ((background = view.getBackground()) != null) {
                    int initialVisibility = view.getVisibility();
                    view.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
                        background.setHotspot(x, y);
                        view.setPressed(true);
                        view.setPressed(false);
                        if (initialVisibility != View.VISIBLE) {
                            Executor.runInUIThreadAsync(() -> {
                                if (hasValidActivity(view)) {
                                    view.setVisibility(initialVisibility);
                                }
                            }, AnimateUtils.RIPPLE_DURATION);
                        }
                        if (callback != null) Executor.runInUIThreadAsync(callback);
                    } else {
                        AnimateUtils.togglePressedState(view, () -> {
                            view.setVisibility(initialVisibility);
                            if (callback != null) callback.run();
                        });
                    }
                } else if(callback != null) {
                    callback.run();
                }
            }
        }, 1L);
    }

    /**
     * Limits duration arguments at compile time to the two Toast constants; source retention keeps
     * the annotation out of the compiled class.
     */
    @IntDef({Toast.LENGTH_SHORT, Toast.LENGTH_LONG})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ToastDuration{}

    public static void showToast(@StringRes int messageId) {
        showToast(PackageUtils.getString(messageId));
    }

    /**
     * Defaults to LENGTH_LONG.
     */
    public static void showToast(CharSequence message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    /**
     * Resolves the string through PackageUtils.getResources, while the single-argument overload
     * uses PackageUtils.getString.
     */
    public static void showToast(@StringRes int messageId, @ToastDuration int duration) {
        showToast(PackageUtils.getResources().getString(messageId), duration);
    }

    /**
     * Every overload ends here, so the current processor decides how all messages are shown.
     */
    public static void showToast(CharSequence message, @ToastDuration int duration) {
        sDefaultToastProcessor.showToast(message, duration);
    }

    public interface IToastProcessor {
        void showToast(CharSequence message, @ToastDuration int duration);
    }

    /**
     * The default builds the Toast with the application context inside a lambda for
     * Executor.runInUIThread. The field is static, so a replacement applies to every later call.
     */
    private static IToastProcessor sDefaultToastProcessor = (message, duration) -> Executor.runInUIThread(() -> Toast.makeText(PackageUtils.getAppContext(), message, duration).show());

    public static void setToastProcessor(IToastProcessor toastProcessor) {
        sDefaultToastProcessor = toastProcessor;
    }

    /**
     * A negative value leaves that property unchanged. max is set before the progress values
     * because ProgressBar clamps progress to the current max: raising max from 100 to 500 first
     * lets a progress of 300 stick.
     */
    public static void setProgress(@Nullable ProgressBar progressBar, int max, int progress, int progressSecondary) {
        if (progressBar != null) Executor.runInUIThread(() -> {
            if (max >= 0 && progressBar.getMax() != max) progressBar.setMax(max);
            if (progressSecondary >= 0 && progressBar.getSecondaryProgress() != progressSecondary) progressBar.setSecondaryProgress(progressSecondary);
            if (progress >= 0 && progressBar.getProgress() != progress) progressBar.setProgress(progress);
        });
    }
    
    /**
     * Platform dimen named navigation_bar_height; returns 0 when it is absent. Unlike
     * getStatusBarHeight, there is no version check.
     */
    public static int getNavigationBarHeight() {
        int result = 0;
        Resources resources = PackageUtils.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Null gives false. An Activity must be alive, a Fragment must pass checkFragment, a View must
     * be attached to a window, and any other type is accepted. Views are checked here by
     * attachment, not through their activity as in checkView.
     */
    public static <T> boolean checkUIComponent(@Nullable T uiComponent) {
        return uiComponent != null && (uiComponent instanceof Activity
                ? checkActivity((Activity) uiComponent)
                : uiComponent instanceof Fragment
                    ? checkFragment((Fragment) uiComponent)
                    : uiComponent instanceof View
                        ? checkViewAttached((View) uiComponent)
                        : true);
    }

    public static boolean checkView(@Nullable View uiComponent) {
        return uiComponent != null && checkActivity(getParentActivity(uiComponent));
    }

    public static boolean checkViewAttached(@Nullable View uiComponent) {
        return uiComponent != null && ViewCompat.isAttachedToWindow(uiComponent);
    }

    public static boolean checkActivity(@Nullable Activity uiComponent) {
        return uiComponent != null && !uiComponent.isFinishing() && !isDestroyed(uiComponent);
    }

    /**
     * A fragment without an activity fails through the null check in checkActivity.
     */
    public static boolean checkFragment(@Nullable Fragment uiComponent) {
        return uiComponent != null && !uiComponent.isDetached() && !uiComponent.isRemoving() && checkActivity(uiComponent.getActivity());
    }

    /**
     * isDestroyed exists only from API 17, so older versions report false.
     */
    private static boolean isDestroyed(Activity uiComponent) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && uiComponent.isDestroyed();
    }
}
