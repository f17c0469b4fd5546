/*
 * Stand-in for androidx.percentlayout.widget.PercentFrameLayout (androidx.percentlayout), which no
 * Maven repository used here serves. Only the constructors that MyShortFilmView calls; the
 * children are laid out as in a FrameLayout, by the sizes their layout gives them.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
