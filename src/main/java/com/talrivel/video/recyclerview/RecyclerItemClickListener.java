/*
 * Turns taps and long presses on RecyclerView rows into callbacks that carry the row's adapter
 * position. A touch is first offered to any listener registered for a child view id under the
 * finger, then falls back to the row-level listener. A GestureDetectorCompat fed from
 * onInterceptTouchEvent decides what counts as a tap, and its long-press callback routes long
 * clicks. onInterceptTouchEvent always returns false, so the RecyclerView keeps handling scrolling
 * itself. A separate coordinate listener is used only when no row or child click listeners are
 * set, and it ignores a tap once handleMoveEvent has seen the finger move past the slop.
 */
package com.talrivel.video.recyclerview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener
{
	private final HashMap<Integer, OnRecyclerItemClickListener> mViewListeners = new HashMap<>();
	private final HashMap<Integer, OnRecyclerItemLongClickListener> mViewLongClickListeners = new HashMap<>();

	private final GestureDetectorCompat mGestureDetector;
	private final OnItemDownListener mItemDownListener;
	private final int mLongPressSlideThreshold2;
	private OnRecyclerItemClickListener mItemClickListener;
	private OnCoordClickListener mCoordClickListener;
	private OnItemLongClickListener mItemLongClickListener;

	private MotionEvent mDownPointer;
	private boolean mMovedFlag;

	public RecyclerItemClickListener(@NonNull RecyclerView recyclerView)
	{
		int longPressSlideThreshold = ViewUtils.getDimension(recyclerView.getContext(), R.dimen.long_press_slide_threshold);
		// The slop is the larger of the app dimension and the system touch slop. It is stored
		// squared so handleMoveEvent can compare squared distances: 12 px gives 144, so a move of
		// 9 px in x and 9 px in y (162) counts as moved.
		int threshold = Math.max(longPressSlideThreshold, ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop());
		mLongPressSlideThreshold2 = threshold * threshold;
		recyclerView.setHapticFeedbackEnabled(false);

		mItemDownListener = ViewUtils::rippleContent;
		mGestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// Returning true makes the detector report the tap's up event as handled, and
				// onInterceptTouchEvent uses that as its click signal.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				if (!recyclerView.isEnabled()) return;

				View item = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (null == item) return;

				// Child long-click listeners are tried before the row listener. The first child
				// that matches takes the gesture, and the row listener is then not called.
				if (mItemLongClickListener != null || !mViewLongClickListeners.isEmpty())
				{
					int position = recyclerView.getChildAdapterPosition(item);
					// A negative position means the row has no adapter position, so no callback is
					// made.
					if (position < 0) return;

					// child views
					if (!mViewLongClickListeners.isEmpty())
					{
						if (item instanceof ViewGroup)
						{
							List<View> intercepts = new ArrayList<>();
							getViewHierarchyUnderChild((ViewGroup) item, e.getRawX(), e.getRawY(), intercepts);
							for (int i = 0; i < intercepts.size(); i++)
							{
								View child = intercepts.get(i);
								OnRecyclerItemLongClickListener l = mViewLongClickListeners.get(child.getId());
								if (l != null)
								{
									if (l instanceof OnChildItemLongClickListener)
										((OnChildItemLongClickListener) l).onChildLongClick(item, child, position);
									else
										((OnItemLongClickListener) l).onLongClick(child, position);
									return;
								}
							}
						}
					}

					// parent item view
					if (mItemLongClickListener != null)
						mItemLongClickListener.onLongClick(item, position);
				}
			}
		});
	}

	/**
	 * Registers a click listener for the child view with the given id, or removes it when the listener is null.
	 */
	public RecyclerItemClickListener addOnChildClickListener(int childId, OnRecyclerItemClickListener listener)
	{
		if (listener != null)
			mViewListeners.put(childId, listener);
		else
			mViewListeners.remove(childId);
		return this;
	}

	/**
	 * Registers a long click listener for the child view with the given id, or removes it when the listener is null.
	 */
	public RecyclerItemClickListener addOnChildLongClickListener(int childId, OnRecyclerItemLongClickListener listener)
	{
		if (listener != null)
			mViewLongClickListeners.put(childId, listener);
		else
			mViewLongClickListeners.remove(childId);
		return this;
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, MotionEvent e)
	{
		View item = recyclerView.findChildViewUnder(e.getX(), e.getY());
		// Movement is tracked for every event, even while the RecyclerView is disabled, so the
		// moved flag stays current.
		handleMoveEvent(e);

		if (!recyclerView.isEnabled()) return false;

		if (mItemClickListener != null || !mViewListeners.isEmpty())
		{
			final List<View> intercepts = new ArrayList<>();

			final AtomicReference<View> result = new AtomicReference<>(null);
			final int action = e.getActionMasked();

			// A down on a row is passed to mItemDownListener at the raw point straight away,
			// before it is known whether the gesture becomes a tap.
			if (action == MotionEvent.ACTION_DOWN && item != null && mItemDownListener != null)
				mItemDownListener.onItemDown(item, e.getRawX(), e.getRawY());

			// onTouchEvent is true here only for the up event of a tap, since onSingleTapUp is the
			// only overridden callback that returns true.
			if (mGestureDetector.onTouchEvent(e) && item != null)
			{
				int position = recyclerView.getChildAdapterPosition(item);
				if (position < 0) return false;

				// child views
				if (!mViewListeners.isEmpty())
				{
					intercepts.clear();
					getViewHierarchyUnderChild((ViewGroup) item, e.getRawX(), e.getRawY(), intercepts);
					for (int i = 0; i < intercepts.size(); i++)
					{
						result.set(intercepts.get(i));
						OnRecyclerItemClickListener l = mViewListeners.get(result.get().getId());
						if (l != null)
						{
							// The listener's interface decides which method is called. Child-item
							// listeners also get the row as the parent, and coordinate listeners
							// get the raw screen point. Returning after the first match keeps the
							// row listener from firing as well.
							Executor.doWhen(l)
									.ifCast(OnChildItemClickListener.class, listener -> listener.onChildItemClick(item, result.get(), position))
									.ifCast(OnItemCoordClickListener.class, listener -> listener.onItemClick(result.get(), position, e.getRawX(), e.getRawY()))
									.ifCast(OnItemClickListener.class, listener -> listener.onItemClick(result.get(), position));
							return false;
						}
					}
				}

				// parent item view
				Executor.doWhen(mItemClickListener)
						.ifCast(OnItemClickListener.class, listener -> listener.onItemClick(item, position))
						.ifCast(OnItemCoordClickListener.class, listener ->listener.onItemClick(item, position, e.getRawX(), e.getRawY()));
			}
		}
		else if (mCoordClickListener != null && !mMovedFlag && mGestureDetector.onTouchEvent(e))
			mCoordClickListener.onItemClick(recyclerView, e.getRawX(), e.getRawY());
		return false;
	}

	/**
	 * Collects every shown descendant whose on-screen bounds contain the raw point, inserting each
	 * one at the front so deeper and later views are tried first. For row > container > button,
	 * the list becomes [button, container]. The bounds include the right and bottom edges, and the
	 * search still descends into groups that do not contain the point.
	 */
	private void getViewHierarchyUnderChild(ViewGroup parent, float x, float y, List<View> intercepts)
	{
		int[] location = new int[2];
		for (int i = 0, el = parent.getChildCount(); i < el; i++)
		{
			View item = parent.getChildAt(i);
			item.getLocationOnScreen(location);
			int left = location[0];
			int right = left + item.getWidth();
			int top = location[1];
			int bottom = top + item.getHeight();
			if (item.isShown() && x >= left && x <= right && y >= top && y <= bottom)
				intercepts.add(0, item);
			if (item instanceof ViewGroup)
				getViewHierarchyUnderChild((ViewGroup) item, x, y, intercepts);
		}
	}

	@Deprecated
	protected void handleMoveEvent(MotionEvent e)
	{
		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// MotionEvent.obtain returns a pooled copy, so the previous copy is recycled
				// first. Once set, the moved flag stays true until the next down.
				if (mDownPointer != null) mDownPointer.recycle();
				mDownPointer = MotionEvent.obtain(e);
				mMovedFlag = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (!mMovedFlag)
				{
					float dx = Math.abs(e.getX() - mDownPointer.getX());
					float dy = Math.abs(e.getY() - mDownPointer.getY());
					if (dx * dx + dy * dy > mLongPressSlideThreshold2)
						mMovedFlag = true;
				}
				break;
		}
	}

	@Override
	public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e)
	{
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
	}

	public RecyclerItemClickListener setItemClickListener(OnItemClickListener l)
	{
		mItemClickListener = l;
		return this;
	}

	/**
	 * Both overloads write the same field, so setting one replaces the other.
	 */
	public RecyclerItemClickListener setItemClickListener(OnItemCoordClickListener l)
	{
		mItemClickListener = l;
		return this;
	}

	public RecyclerItemClickListener setItemLongClickListener(OnItemLongClickListener l)
	{
		mItemLongClickListener = l;
		return this;
	}

	public RecyclerItemClickListener setCoordClickListener(OnCoordClickListener listener)
	{
		mCoordClickListener = listener;
		return this;
	}

	/**
	 * These empty marker types let one map or field hold any of the click variants; the dispatch
	 * code tells them apart by their subinterface.
	 */
	public interface OnRecyclerItemClickListener
	{
	}

	public interface OnRecyclerItemLongClickListener
	{
	}

	public interface OnCoordClickListener
	{
		void onItemClick(View view, float rawX, float rawY);
	}

	public interface OnItemClickListener extends OnRecyclerItemClickListener
	{
		void onItemClick(View view, int position);
	}

	public interface OnItemCoordClickListener extends OnRecyclerItemClickListener
	{
		void onItemClick(View view, int position, float rawX, float rawY);
	}

	public interface OnItemLongClickListener extends OnRecyclerItemLongClickListener
	{
		void onLongClick(View view, int position);
	}

	public interface OnItemDownListener
	{
		void onItemDown(View view, float x, float y);
	}

	public interface OnChildItemClickListener extends OnRecyclerItemClickListener
	{
		void onChildItemClick(View parent, View view, int position);
	}

	public interface OnChildItemLongClickListener extends OnRecyclerItemLongClickListener
	{
		void onChildLongClick(View parent, View view, int position);
	}
}
