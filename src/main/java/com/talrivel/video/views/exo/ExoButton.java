/*
 * An image button that passes each visibility value given to setVisibility on to one optional
 * listener.
 */
package com.talrivel.video.views.exo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

public class ExoButton extends AppCompatImageButton {
    public ExoButton(Context context) {
        super(context);
    }

    public ExoButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The listener runs only after super has applied the value, so a listener that reads this
        // button's visibility sees the new state. With no listener set, the change is not
        // reported.
        if (visibilityListener != null)
            visibilityListener.onChange(visibility);
    }

    public interface IVisibilityListener {
        void onChange(int visibility);
    }
    private IVisibilityListener visibilityListener;
    /**
     * Only one listener is held: setting one replaces the earlier one, and passing null stops
     * notifications.
     */
    public void setVisibilityListener(IVisibilityListener visibilityListener){
        this.visibilityListener = visibilityListener;
    }
}
