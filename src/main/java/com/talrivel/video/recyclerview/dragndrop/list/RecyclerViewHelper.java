/*
 * Static helpers for RecyclerViews laid out by a LinearLayoutManager. They list attached children
 * in on-screen order, taking reverse layout and right-to-left horizontal layout into account, and
 * find where an item sits horizontally relative to its list. They can also run a callback once an
 * item is fully shown, once a horizontal scroll animation ends, or once the adapter first reports
 * a change. Position lookups flow from getStartHolder and getEndHolder through getViewX and
 * getViewCenterShiftX to findAnchorTypeByItem, and the middle two share one static Rect, so the
 * order of steps inside them matters. With any other layout manager, most lookups give null, 0, an
 * empty list or false.
 */
package com.talrivel.video.recyclerview.dragndrop.list;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.recyclerview.AdapterDataChangeObserver;
import com.talrivel.video.recyclerview.dragndrop.animation.AnimationAnchorType;
import com.utils.ArrayUtils;
import com.utils.animations.AnimateUtils;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class RecyclerViewHelper {

    public static final long SCROLL_DURATION_SHORT = 200;
    public static final long SCROLL_DURATION_LONG = 400;

    /**
     * Passed as parentViewAnchorCoord to mean "use the parent's own edge". The checks in
     * getViewCenterShiftX compare against the literal -1, so this value must stay -1.
     */
    private static final int NO_COORDINATE = -1;
    /**
     * Scratch rectangle shared by getViewX and getViewCenterShiftX, and by every RecyclerView
     * because it is static. Each call overwrites it, so its contents hold only until the next such
     * call.
     */
    private static final Rect viewRect = new Rect();

    /**
     * Tells whether children run end-to-start on screen. A horizontal list in right-to-left
     * direction inverts reverseLayout, so horizontal, RTL and reverseLayout false gives true.
     * Vertical lists and left-to-right lists return reverseLayout as is.
     */
    public static boolean shouldReverseLayout(RecyclerView recyclerView) {
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
            return layoutManager.getOrientation() != LinearLayoutManager.VERTICAL
                    && layoutManager.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? !layoutManager.getReverseLayout()
                    : layoutManager.getReverseLayout();
        }
        return false;
    }

    @Nullable
    public static View getStartView(RecyclerView recyclerView) {
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            // The visual start is the last child index when the layout is reversed, and index 0
            // otherwise. getEndView below picks the opposite index.
            return manager.getChildAt(shouldReverseLayout(recyclerView) ? manager.getChildCount() - 1 : 0);
        }
        return null;
    }

    @Nullable
    public static View getEndView(RecyclerView recyclerView) {
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            return manager.getChildAt(shouldReverseLayout(recyclerView) ? 0: manager.getChildCount() -1);
        }
        return null;
    }

    /**
     * Returns the greater right edge, in parent coordinates, of the first and last child by index,
     * so the same answer comes out whether or not the order is reversed. It returns 0 when either
     * child is missing or the manager is not linear.
     */
    public static int getViewsRightCoordX(RecyclerView recyclerView) {
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            final View left = manager.getChildAt(0);
            final View right = manager.getChildAt(manager.getChildCount() - 1);

            if (left != null && right != null) {
                int leftCoord = left.getRight();
                int rightCoord = right.getRight();

                return Math.max(leftCoord, rightCoord);
            }
        }
        return 0;
    }

    /**
     * Returns only attached children, not the whole adapter, in visual order. In a reversed
     * layout, three children come back as indexes 2, 1 and 0.
     */
    public static List<View> getViews(RecyclerView recyclerView) {
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            boolean shouldReverseLayout = RecyclerViewHelper.shouldReverseLayout(recyclerView);
            final int childCount = manager.getChildCount();
            List<View> views = new ArrayList<>(childCount);
            if (shouldReverseLayout) {
                for (int i = childCount - 1; i >= 0; i--) {
                    views.add(manager.getChildAt(i));
                }
            } else {
                for (int i = 0; i < childCount; i++) {
                    views.add(manager.getChildAt(i));
                }
            }
            return views;
        }
        return ArrayUtils.emptyList();
    }

    public static <T extends RecyclerView.ViewHolder> List<T> getViewHolders(RecyclerView parent) {

        // Each view is mapped to its holder with an unchecked cast to T, so callers must ask for a
        // type that every attached holder has.
        return ArrayUtils.convert(getViews(parent), parent::getChildViewHolder);
    }

    @Nullable
    public static <T extends RecyclerView.ViewHolder> T getStartHolder(RecyclerView recyclerView) {
        View view = getStartView(recyclerView);

        return view != null ? (T)recyclerView.getChildViewHolder(view) : null;
    }

    @Nullable
    public static <T extends RecyclerView.ViewHolder> T getEndHolder(RecyclerView recyclerView) {
        View view = getEndView(recyclerView);

        return view != null ? (T)recyclerView.getChildViewHolder(view)  : null;
    }

    public static AnimationAnchorType findAnchorTypeByItem(
            RecyclerView recyclerView,
            int position,
            int hysteresisValue
    ) {

        // The item's center is measured against the parent's global center, and NO_COORDINATE has
        // no effect for CENTER.
        Integer coordX = getViewCenterShiftX(recyclerView, AnimationAnchorType.CENTER, position, NO_COORDINATE);

        // A null shift comes from position -1 or an item outside the attached range, and it falls
        // back to LEFT.
        if (coordX == null) {
            return AnimationAnchorType.LEFT;
        }

        // Shifts within ±hysteresisValue count as centered. With hysteresis 20, a shift of 20
        // gives CENTER, -50 gives LEFT and 40 gives RIGHT.
        coordX = Math.abs(coordX) > hysteresisValue? coordX: 0;

        switch (getSign(coordX)) {
            case 0: return AnimationAnchorType.CENTER;
            case -1: return AnimationAnchorType.LEFT;
            case 1: return AnimationAnchorType.RIGHT;
            default: return AnimationAnchorType.LEFT;
        }
    }

    /**
     * Returns the item's anchor coordinate minus the matching parent coordinate, both in global
     * screen coordinates, or null when the item has no coordinate. For LEFT, an item left edge of
     * 120 and a parent global left of 20 give 100.
     */
    protected static Integer getViewCenterShiftX(
            RecyclerView parent,
            AnimationAnchorType animationAnchorType,
            int position,
            int parentViewAnchorCoord
    ) {
        Integer viewCoord = getViewX(parent, animationAnchorType, position);

        if (viewCoord == null) {
            return null;
        }
        final Rect rect = viewRect;
        // getViewX has already used viewRect for the item, and its result is kept in viewCoord, so
        // the rect can now be refilled with the parent's bounds.
        parent.getGlobalVisibleRect(rect);

        int centerX = parentViewAnchorCoord;

        switch (animationAnchorType) {
            case LEFT: {
                centerX = centerX == -1? rect.left: centerX;
                return viewCoord - centerX;
            }
            case RIGHT: {
                centerX = centerX == -1? rect.right : centerX;
                return viewCoord - centerX;
            }
            case CENTER: {
                // CENTER always uses the parent's center, whatever parentViewAnchorCoord holds.
                centerX = (int)rect.exactCenterX();
                return (int) viewCoord - centerX;
            }
            default: throw new IllegalArgumentException("Unknown animationAnchorType=" + animationAnchorType.name());
        }
    }

    @Nullable
    protected static Integer getViewX(
            RecyclerView parent,
            AnimationAnchorType animationAnchorType,
            int position
    ) {

        // -1 is the adapter's "no position" value, so there is nothing to measure.
        if (position == -1) {
            return null;
        }

        // Both bounds stay -1 when the start or end holder is missing, and then no non-negative
        // position passes the range check below.
        int startIndex = -1;
        int lastIndex = -1;

        final RecyclerView.ViewHolder startHolder = getStartHolder(parent);
        final RecyclerView.ViewHolder endHolder = getEndHolder(parent);

        startIndex = startHolder != null ? startHolder.getAdapterPosition() : startIndex;
        lastIndex = endHolder != null ? endHolder.getAdapterPosition() : lastIndex;

        // Only items between the adapter positions of the visual start and end children count as
        // on screen, and any other position gives null.
        if (!(startIndex <= position && position <= lastIndex)) {
            return null;
        }

        final View currentView = parent.findViewHolderForAdapterPosition(position).itemView;
        final Rect rect = viewRect;
        // getGlobalVisibleRect reports only the visible part of the view in screen coordinates, so
        // a clipped item returns the edges of what is shown.
        currentView.getGlobalVisibleRect(rect);

        switch (animationAnchorType) {
            case LEFT: return rect.left;
            case RIGHT: return rect.right;
            case CENTER: return (int)rect.exactCenterX();
            default: throw new IllegalArgumentException("Unknown animationAnchorType=" + animationAnchorType.name());
        }
    }

    protected static int getSign(int number) {
        // Gives -1, 0 or 1 for negative, zero and positive input, which are the cases
        // findAnchorTypeByItem switches on.
        return Integer.compare(number, 0);
    }

    public static boolean notifyAllVisibleItems(RecyclerView parent) {
        // Passes a null filter through to the filtered overload.
        return notifyAllVisibleItems(parent, null);
    }

    /**
     * Queues one notifyItemChanged on the UI thread for each attached holder the filter passes.
     * The position is read when the task runs, not when it is queued, so a holder that has lost
     * its position by then is skipped. The return value ignores the filter: it is true whenever an
     * adapter exists and at least one holder is attached.
     */
    public static <T extends RecyclerView.ViewHolder> boolean notifyAllVisibleItems(RecyclerView parent, ArrayUtils.Filter<T> filter) {
        if (parent == null) {
            return false;
        }
        final RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter != null) {
            List<T> list = getViewHolders(parent);
            if (list.size() > 0) {
                ArrayUtils.forEach(list, filter, (holder) -> {
                    Executor.runInUIThreadAsync(parent, v -> {
                        final int position = holder.getAdapterPosition();
                        if (position > -1) {
                            adapter.notifyItemChanged(position);
                        }
                    });
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the callback at once when the item is already fully inside the list's drawing rect
     * along the scroll axis, or when it has no attached holder. Otherwise it first smooth-scrolls
     * to the item.
     */
    public static void runOnItemFullyVisible(final RecyclerView recyclerView, final int position, final Runnable onItemFullyVisible) {
        final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

        final boolean shouldScroll;

        final Integer orientation = Executor.getIfCast(recyclerView.getLayoutManager(), LinearLayoutManager.class, LinearLayoutManager::getOrientation);

        // A null orientation means no linear manager, and then the item is treated as visible and
        // the callback runs immediately.
        if (viewHolder != null && orientation != null) {
            final Rect drawingRect = new Rect();
            recyclerView.getDrawingRect(drawingRect);

            // The vertical extent uses getY, which includes translationY, while the horizontal
            // extent uses getLeft, which does not include translationX.
            final float top = viewHolder.itemView.getY();
            final float bottom = top + viewHolder.itemView.getHeight();

            final float left = viewHolder.itemView.getLeft();
            final float right = left + viewHolder.itemView.getWidth();

            switch (orientation) {
                case LinearLayoutManager.HORIZONTAL: {
                    // With a drawing rect from 0 to 1080, an item spanning 1000 to 1200 has right
                    // > 1080, so the list scrolls.
                    shouldScroll = (left < drawingRect.left) || (right > drawingRect.right);
                    break;
                }
                case LinearLayoutManager.VERTICAL: {
                    shouldScroll = (top < drawingRect.top) || (bottom > drawingRect.bottom);
                    break;
                }
                default: shouldScroll = false;
            }
        } else {
            shouldScroll = false;
        }


        if (shouldScroll) {
            recyclerView.smoothScrollToPosition(position);
            // The listener removes itself on the first pre-draw pass after the scroll starts. The
            // callback is therefore queued once, with a delay of 100, on that pass rather than
            // when the smooth scroll finishes.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    Executor.runInUIThreadAsync(onItemFullyVisible, 100);
                    // Returning true lets that frame draw normally.
                    return true;
                }
            });
        } else {
            onItemFullyVisible.run();
        }
    }

    /**
     * Scrolls only along the x axis by offset pixels over duration, using an accelerate-decelerate
     * curve, then queues onFinish with a delay of 10. An offset of 0 runs onFinish at once on the
     * calling thread.
     */
    public static void runOnItemScrolled(final RecyclerView recyclerView, final int offset, final long duration, final Runnable onFinish) {
        if (offset != 0) {
            final AtomicInteger scrolledX = new AtomicInteger(0);

            ValueAnimator animator = ValueAnimator.ofInt(0, offset);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(duration);
            animator.addUpdateListener((animation) -> {
                int scroll = (int) animation.getAnimatedValue();
                // The animator reports the total distance so far, but scrollBy needs the step
                // since the last frame. For offset 300 with frame values 0, 90, 210 and 300, the
                // steps are 90, 120 and 90, which add up to the offset.
                int dx = scroll - scrolledX.get();
                recyclerView.scrollBy(dx, 0);
                scrolledX.set(scroll);
            });

            animator.addListener(new AnimateUtils.SimpleAnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    Executor.runInUIThreadAsync(onFinish, 10);
                }
            });

            animator.start();
        } else {
            onFinish.run();
        }
    }

    public static void runOnFirstUpdated(final RecyclerView recyclerView, final Runnable onFinish) {
        runOnFirstUpdated(recyclerView, onFinish, 0);
    }

    /**
     * Waits for the adapter's next onChanged call, then queues onFinish on the UI thread after
     * timeout, where values of 0 or below mean no delay. The observer unregisters itself on that
     * first call, so later changes do not trigger it again.
     */
    public static void runOnFirstUpdated(final RecyclerView recyclerView, final Runnable onFinish, final long timeout) {

        Executor.doIfExists(recyclerView.getAdapter(), (adapter) -> {
            final AtomicReference<Runnable> runnableRef = new AtomicReference<>(onFinish);
            adapter.registerAdapterDataObserver(new AdapterDataChangeObserver() {

                @Override
                public void onChanged() {
                    adapter.unregisterAdapterDataObserver(this);
                    // The runnable is reached through runnableRef rather than captured directly,
                    // and the queued task is tied to the recyclerView passed in.
                    Executor.runInUIThreadAsync(recyclerView, (view) -> Executor.doIfExistsByRefAndClear(runnableRef, Runnable::run),
                            timeout <= 0? 0: timeout
                    );
                }
            });
        });
    }
}
