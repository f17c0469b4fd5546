/*
 * Swaps the Scroller that a ViewPager uses by reflection. wrap searches for a field whose declared
 * type is exactly Scroller, starting at ViewPager and walking up through its superclasses. It then
 * stores the scroller returned by the callback into that field on the given pager, so its smooth
 * scrolls follow the custom scroller's timing. Any reflection failure is swallowed, which leaves
 * the pager unchanged.
 */
package com.talrivel.video.views.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ScrollerWrapper extends Scroller
{
	protected interface IScrollerCallback
	{
		Scroller getCustomScroller(final Context pContext);
	}

	public ScrollerWrapper(Context pContext)
	{
		super(pContext);
	}

	public ScrollerWrapper(Context pContext, Interpolator pInterpolator)
	{
		super(pContext, pInterpolator);
	}

	public ScrollerWrapper(Context pContext, Interpolator pInterpolator, boolean pFlywheel)
	{
		super(pContext, pInterpolator, pFlywheel);
	}

	protected static void wrap(final ViewPager pViewPager, final IScrollerCallback pScrollerCallback)
	{
		try
		{
			Field scroller = null;
			for (Class c = ViewPager.class; c != null; c = c.getSuperclass())
			{
				Field found = null;
				try
				{
					for (Field f : c.getDeclaredFields())
					{
						// Only an exact type match counts, so a field declared as a Scroller
						// subclass is passed over.
						if (f.getType().equals(Scroller.class))
						{
							found = f;
							break;
						}
					}
				}
				catch (SecurityException ignored)
				{
					continue;
				}
				// stop at the first class that declares no Scroller field
				if (found == null)
					break;
				// The field is recorded before setAccessible. If that call throws, the search
				// moves on to the superclass, but the recorded field is kept unless a later class
				// supplies a replacement.
				scroller = found;
				try
				{
					found.setAccessible(true);
					break;
				}
				catch (SecurityException ignored) {}
			}
			// When ViewPager declares its own Scroller field, the first pass finds it and makes it
			// accessible, and the search ends there.
			if (scroller != null)
				scroller.set(pViewPager, pScrollerCallback.getCustomScroller(pViewPager.getContext()));
		}
		catch (IllegalArgumentException ignored) {}
		catch (IllegalAccessException ignored) {}
	}
}
