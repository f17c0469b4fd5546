package com.talrivel.video.views.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.talrivel.video.views.SelectedView;
import com.utils.runnable.ObjRunnable;

/**
 * Keeps a view (the picker's FAB) above the selection strip while the strip slides, and reports
 * each new offset, a Float in pixels (0 or less), to the callback.
 */
public class ListenerBehavior extends CoordinatorLayout.Behavior<View> {

    private ObjRunnable<Object> callback;

    public ListenerBehavior() {
    }

    public ListenerBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(ObjRunnable<Object> callback) {
        this.callback = callback;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return dependency instanceof SelectedView;
    }

    /**
     * The strip's visible height, taken as a negative offset.
     */
    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        float offset = Math.min(0f, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(offset);
        if (callback != null) {
            callback.run(offset);
        }
        return true;
    }
}
