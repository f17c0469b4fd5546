/*
 * The scroll type comes from the first attribute of the ScrollRecyclerView styleable. BY_DIRECTION
 * is turned into VERTICAL, HORIZONTAL or DEFAULT_TYPE from the layout manager once one is set. For
 * VERTICAL and HORIZONTAL, each event passed to onInterceptTouchEvent also goes to a
 * GestureDetectorCompat. Its ScrollDetector flags a scroll whose larger axis crosses the scroll
 * type, and that event is not intercepted; every other event goes to the normal RecyclerView
 * logic.
 */
package com.talrivel.video.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;

/**
 * RecyclerView that does not intercept scroll gestures running across its scroll type,
 * leaving them to its children (see {@link #onInterceptTouchEvent(MotionEvent)}).
 * Use {@link ScrollType#DEFAULT_TYPE} for the usual RecyclerView behaviour.
 * Use {@link ScrollType#BY_DIRECTION} to take the scroll type from the layout manager orientation.
 */
public class ScrollRecyclerView extends RecyclerView
{
	private ScrollType scrollType = ScrollType.DEFAULT_TYPE;
	private GestureDetectorCompat gestureDetector;

	public ScrollRecyclerView(Context context)
	{
		this(context, null);
	}

	public ScrollRecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		initAttrs(context, attrs);
	}

	protected void initAttrs(Context context, AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollRecyclerView, 0, 0);
			try
			{
				// The XML integer is matched to enum ordinals, so the attribute values must follow
				// the order DEFAULT_TYPE, BY_DIRECTION, VERTICAL, HORIZONTAL. An unmatched value
				// falls back to DEFAULT_TYPE.
				scrollType = ScrollType.fromInt(ta.getInt(0, ScrollType.DEFAULT_TYPE.ordinal()));
			}
			finally
			{
				ta.recycle();
			}
		}
		setScrollType(scrollType);
		gestureDetector = new GestureDetectorCompat(getContext(), new ScrollDetector());
	}

	public void setScrollType(ScrollType value)
	{
		if (scrollType == value) return;

		if (value == ScrollType.BY_DIRECTION)
			value = getScrollTypeByDirection();

		scrollType = value;
	}

	protected ScrollType getScrollTypeByDirection()
	{
		LayoutManager layoutManager = getLayoutManager();
		// With no layout manager yet, the type stays BY_DIRECTION so that setLayoutManager can
		// resolve it later. GridLayoutManager extends LinearLayoutManager and is resolved by its
		// orientation; any other manager gets DEFAULT_TYPE.
		if (layoutManager == null)
			return ScrollType.BY_DIRECTION;

		if (layoutManager instanceof LinearLayoutManager)
			return ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL
					? ScrollType.HORIZONTAL : ScrollType.VERTICAL;

		return ScrollType.DEFAULT_TYPE;
	}

	@Override
	public void setLayoutManager(@Nullable LayoutManager layout)
	{
		super.setLayoutManager(layout);
		// Only a still-unresolved BY_DIRECTION is resolved here. Once it has become a concrete
		// type, later layout managers do not change it.
		if (scrollType == ScrollType.BY_DIRECTION)
			setScrollType(getScrollTypeByDirection());
	}

	protected boolean needDetect()
	{
		switch (scrollType)
		{
			case VERTICAL:
			case HORIZONTAL:
				return true;

			case DEFAULT_TYPE:
				return false;

			default:
				throw new IllegalStateException("Unknown scrollType " + scrollType.name());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e)
	{
		// scrolls across the scroll type are left to the children
		if (needDetect() && gestureDetector.onTouchEvent(e))
			return false;
		return super.onInterceptTouchEvent(e);
	}

	public class ScrollDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			switch (scrollType)
			{
				case VERTICAL:
					// Returns true when horizontal movement dominates in a vertical list, for
					// example distanceX 10 and distanceY 3. Equal distances return false and are
					// left to the RecyclerView.
					return Math.abs(distanceY) < Math.abs(distanceX);

				case HORIZONTAL:
					return Math.abs(distanceY) > Math.abs(distanceX);

				default:
					throw new IllegalStateException("Unknown scrollType " + scrollType.name());
			}
		}
	}

	public enum ScrollType
	{
		DEFAULT_TYPE,
		BY_DIRECTION,
		VERTICAL,
		HORIZONTAL;

		static ScrollType fromInt(int id)
		{
			for (ScrollType t : ScrollType.values())
				if (t.ordinal() == id) return t;

			return DEFAULT_TYPE;
		}
	}
}
