package com.utils;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;

public class TintUtils {

  /**
   * Only the menu's own items are visited; sub-menus are reached only through an action view.
   */
  public static void tintMenu(Menu menu, int tintColor) {
    for (int i = 0; i < menu.size(); ++i) {
      MenuItem item = menu.getItem(i);
      tintMenuItemIcon(tintColor, item);
      tintMenuShareIconIfPresent(tintColor, item);
    }
  }

  public static void tintMenuItemIcon(int tintColor, MenuItem item) {
    Drawable drawable = item.getIcon();
    if (drawable != null) {
      tintDrawable(drawable, tintColor);
      // Setting the icon again makes the item show the tinted drawable.
      item.setIcon(drawable);
    }
  }

  /**
   * The ShareActionProvider is stored as another MenuItem in a sub-menu of the original MenuItem.
   * We can get at it via the ActionView once the item has been expanded by the user.
   */
  private static void tintMenuShareIconIfPresent(int tintColor, MenuItem item) {
    // The action view exists only once the item has been expanded, so an unexpanded item is
    // skipped.
    if (item.getActionView() != null) {
      // Try to find the container of the menu item (uses id/expand_activities_button in appcompat)
      View container = item.getActionView().findViewById(R.id.expand_activities_button);
      if (container != null) {
        // Try to find the item's image view (uses id/image in appcompat)
        ImageView iconView = container.findViewById(R.id.image);
        if (iconView != null) {
          Drawable drawable = iconView.getDrawable();
          tintDrawable(drawable, tintColor);
          iconView.setImageDrawable(drawable);
        }
      }
    }
  }

  /**
   * The original drawable is mutated, not the wrapper, and the tint is set on the wrapper.
   */
  public static void tintDrawable(Drawable drawable, int tintColor) {
    Drawable wrappedDrawable = DrawableCompat.wrap(drawable);

    // Mutate so the tint does not leak into other drawables sharing the same state
    drawable.mutate();
    DrawableCompat.setTint(wrappedDrawable, tintColor);
  }

  /**
   * A null bar is ignored.
   */
  public static void tintProgress(ProgressBar progressBar, int tintColor) {
    if (progressBar != null) {
      if (Build.VERSION.SDK_INT < 21) {
        // No indeterminate tint list before API 21: tint the wrapped drawable instead
        Drawable wrappedDrawable =
            DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
        tintDrawable(wrappedDrawable, tintColor);
        // Unwrap to hand the bar the underlying drawable, which now carries the tint.
        progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
      } else {
        // From API 21 the bar tints its own indeterminate drawable, with no wrapping.
        ColorStateList list = ColorStateList.valueOf(tintColor);
        progressBar.setIndeterminateTintList(list);
      }
    }
  }
}
