/*
 * Attaches a bottom bar with cancel and done buttons to an Activity's root view and drives it
 * through ActionLayoutItem objects keyed by an int position. The constructor finds an existing bar
 * or inflates one. addItem registers an item and wires its callbacks to the activity, cast as
 * IActionLayoutVisibleHolder or IActionLayoutHolder. showActionLayout hands the bar to the item at
 * a position and shows it. Done and cancel go through hide to a shown item, whose hide callback
 * reports onSuccess or onCancel with that position.
 */
package com.talrivel.video.views.actionlayout;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrivel.video.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.utils.ArrayUtils.getFirstKey;
import static com.utils.ArrayUtils.getIf;
import static com.utils.ArrayUtils.mapToList;
import static com.utils.ViewUtils.findViewById;
import static com.utils.ViewUtils.findViewByIdOrThrow;
import static com.utils.ViewUtils.getActivityView;
import static com.utils.executor.Executor.doIfCast;
import static com.utils.executor.Executor.doIfExists;
import static com.utils.executor.Executor.doIfExistsRef;
import static com.utils.executor.Executor.doWith;
import static com.utils.executor.Executor.getIfCast;
import static com.utils.executor.Executor.getIfExists;
import static com.utils.executor.Executor.getWhen;

public class ActionLayoutController {
    /**
     * Weak, so the controller alone does not keep the Activity reachable; every use reads the
     * activity through this reference.
     */
    @NonNull private final WeakReference<Activity> activityRef;

    @IdRes private final int actionLayoutId;
    @LayoutRes private final int actionLayoutResId;
    @IdRes private final int actionLayoutRootResId;
    /**
     * True once the bar has been found or added to the root view; showActionLayout clears it when
     * the bar reference is lost, to force a rebuild.
     */
    private final AtomicBoolean inflated;
    /**
     * A second addItem with the same position replaces the earlier entry.
     */
    private final Map<Integer, ActionLayoutItem> items = new HashMap<>();
    /**
     * Null until inflateActionLayout has run with a live activity.
     */
    private WeakReference<ViewGroup> actionLayoutRef;
    private static final int DEFAULT_TAG = 0;

    /**
     * Held as fields so the bar's buttons call back into this controller's cancel and apply.
     */
    private View.OnClickListener cancelClickListener = v -> cancel();
    private View.OnClickListener doneClickListener = v -> apply();

    private ActionLayoutController(@NonNull Activity activity) {
        // Required because hide callbacks reach the activity only through this interface.
        if (!(activity instanceof IActionLayoutVisibleHolder)) {
            throw new IllegalArgumentException("Activity " + activity.getClass().getSimpleName()
                    + " must be instance of IActionLayoutVisibleHolder");
        }

        this.activityRef = new WeakReference<>(activity);
        this.inflated = new AtomicBoolean(false);
        this.actionLayoutId = R.id.action_layout;
        this.actionLayoutResId = R.layout.action_layout;
        this.actionLayoutRootResId = R.id.action_layout_root;

        inflateActionLayout();
    }

    public static ActionLayoutController wrap(@NonNull Activity activity) {
        return new ActionLayoutController(activity);
    }

    /**
     * Builds a controller that is not returned, registers an always-shown item under DEFAULT_TAG
     * with the validity check skipped, and passes false to show.
     */
    public static void alwaysShow(@NonNull Activity activity) {
        ActionLayoutController.wrap(activity)
                .addItem(DEFAULT_TAG, ActionLayoutItem.newAlwaysShownInstance().create(), true)
                .showActionLayout(DEFAULT_TAG, false);
    }

    public boolean inflated() {
        return inflated.get();
    }

    @Nullable
    public IActionLayoutVisibleHolder getActionLayoutHolder() {
        return getIfCast(activityRef.get(), IActionLayoutVisibleHolder.class);
    }

    private void inflateActionLayout() {
        if (inflated()) {
            return;
        }

        doIfExistsRef(activityRef, activity -> {
            // The root is the view with the action_layout_root id when the activity has one, else
            // the view getActivityView returns.
            ViewGroup rootView = getIfExists(
                    findViewById(activity, actionLayoutRootResId),
                    v -> (ViewGroup) v,
                    getActivityView(activity));

            // A bar already under the root is reused as is; its buttons keep the listeners of
            // whichever controller inflated it, so clicks go to that controller rather than this
            // one.
            View existingActionLayout = rootView.findViewById(actionLayoutId);
            if (existingActionLayout != null) {
                actionLayoutRef = new WeakReference<>((ViewGroup) existingActionLayout);
                inflated.set(true);
                return;
            }

            // Inflated without attaching, so layout params can be chosen for the root's type
            // before addView.
            ViewGroup actionLayoutView = (ViewGroup) activity.getLayoutInflater().inflate(actionLayoutResId, rootView, false);
            actionLayoutRef = new WeakReference<>(actionLayoutView);
            findViewByIdOrThrow(actionLayoutView, R.id.cancel).setOnClickListener(cancelClickListener);
            findViewByIdOrThrow(actionLayoutView, R.id.done).setOnClickListener(doneClickListener);

            // Picks full-width, bottom-anchored params by root class: ConstraintLayout pins
            // bottom, start and end, RelativeLayout aligns to the parent bottom, and FrameLayout
            // uses bottom gravity; any other root throws IllegalStateException.
            ViewGroup.LayoutParams layoutParams = getWhen(rootView, ViewGroup.LayoutParams.class)
                    .ifCast(ConstraintLayout.class, () -> doWith(
                            new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT),
                            params -> {
                                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                            }))
                    .ifCast(RelativeLayout.class, () -> doWith(
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT),
                            params -> params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)))
                    .ifCast(FrameLayout.class, () -> new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
                    .getOrThrow(() -> new IllegalStateException("Wrap on activity with unknown root view class: " + rootView.getClass().getSimpleName()));

            actionLayoutView.setVisibility(View.INVISIBLE);
            rootView.addView(actionLayoutView, layoutParams);
            inflated.set(true);
        });
    }

    /**
     * Single-item use only: throws once any item is registered, then stores the item under
     * DEFAULT_TAG.
     */
    public ActionLayoutController addItem(ActionLayoutItem actionLayoutItem) {
        if (items.size() > 0) {
            throw new IllegalArgumentException("Single actionLayoutItem accepted only!");
        }

        return addItem(DEFAULT_TAG, actionLayoutItem);
    }

    public ActionLayoutController addItem(int position, ActionLayoutItem actionLayoutItem) {
        return addItem(position, actionLayoutItem, false);
    }

    /**
     * flagNeedHide true skips the check that the item has a view to hide; only alwaysShow passes
     * true. Each callback captures position, so holder events carry the key the item was added
     * with.
     */
    private ActionLayoutController addItem(int position, ActionLayoutItem actionLayoutItem, boolean flagNeedHide) {
        if (!flagNeedHide && actionLayoutItem.invalid()) {
            throw new IllegalArgumentException("ActionLayoutItem must have at least one view to hide");
        }

        actionLayoutItem.onShowFinished(() -> doIfCast(getActionLayoutHolder(), IActionLayoutHolder.class, holder -> holder.onShow(position)));
        // Success and cancel reach any IActionLayoutVisibleHolder, while show and blink events
        // reach only activities that also implement IActionLayoutHolder.
        actionLayoutItem.onHideFinished(needHide -> doIfExists(getActionLayoutHolder(), holder -> {
            if (needHide) {
                holder.onSuccess(position);
            } else {
                holder.onCancel(position);
            }
        }));
        actionLayoutItem.onBlink((view, needBlink) -> doIfCast(getActionLayoutHolder(), IActionLayoutHolder.class, holder -> holder.onViewBlinked(position, view, needBlink)));
        items.put(position, actionLayoutItem);

        return this;
    }

    /**
     * Needs exactly one registered item and looks it up under DEFAULT_TAG, so it pairs with
     * addItem(ActionLayoutItem).
     */
    public void showActionLayout(boolean shown) {
        if (items.size() != 1) {
            throw new IllegalArgumentException("Single actionLayoutItem accepted only!");
        }

        showActionLayout(DEFAULT_TAG, shown);
    }

    public void showActionLayout(int position, boolean shown) {
        inflateActionLayout();

        // A false result clears the inflated flag so inflateActionLayout builds the bar again,
        // then the call retries if the bar could be built.
        if (!doIfExists(actionLayoutRef != null ? actionLayoutRef.get() : null, v -> doIfExists(items.get(position), actionLayoutItem -> {
            // The bar is handed to the item on every show, so the position shown last owns it.
            actionLayoutItem.addActionLayout(actionLayoutRef.get());
            actionLayoutItem.show(shown);
        }))) {
            inflated.set(false);
            inflateActionLayout();
            if (inflated()) {
                showActionLayout(position, shown);
            }
        }
    }

    /**
     * Done maps to hide(true), which ends in onSuccess; cancel maps to hide(false) and onCancel.
     */
    public void apply() {
        hide(true);
    }

    public void cancel() {
        hide(false);
    }

    /**
     * Acts on one shown item. It asks shownAction, with that item's key, whether to hide it, then
     * hides it with needAnimate and false in the slot cancel fills. Returns true whenever a shown
     * item exists, even if it stays shown.
     */
    public boolean doIfShown(boolean needAnimate, IShownAction shownAction) {
        return getIfExists(getIf(mapToList(items, (key, item) -> item), ActionLayoutItem::isShown), shown -> {
            // If the item's key cannot be found, the answer defaults to false and nothing is
            // hidden.
            if (getIfExists(getFirstKey(items, shown), shownAction::needHideActiveLayout, false)) {
                shown.hide(needAnimate, false);
            }
            return true;
        }, false);
    }

    public boolean isShown() {
        return getIf(
                mapToList(items, (key, item) -> item),
                ActionLayoutItem::isShown
        ) != null;
    }

    private void hide(boolean needHide) {
        doIfExists(getIf(mapToList(items, (key, item) -> item),
                ActionLayoutItem::isShown),
                shown -> {
                    // Always-shown items are not hidden; proceed gets the outcome instead, so the
                    // bar stays up after done or cancel.
                    if (shown.isAlwaysShown()) {
                        shown.proceed(needHide);
                    } else {
                        shown.hide(true, needHide);
                    }
                });
    }

    /**
     * Lets callers of doIfShown decide, per item key, whether the shown item should be hidden.
     */
    public interface IShownAction {
        boolean needHideActiveLayout(int position);
    }
}
