/*
 * A FrameLayout whose aspect ratio is driven by a ConstraintLayout dimension-ratio string such as
 * "16:9". setDimensionType stores the ratio and writes it into the layout params when the parent
 * is a ConstraintLayout; otherwise it only requests a new layout pass.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.utils.StringUtils;
import com.utils.executor.Executor;

public class PlayerBgView extends FrameLayout {
    private final ConstraintSet constraintWidget = new ConstraintSet();
    /**
     * Starts as "1", so a first call with "1" changes nothing.
     */
    private String dimensionRatio = "1";

    public PlayerBgView(Context context) {
        this(context, null);
    }

    public PlayerBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit(context, attrs);
    }

    public PlayerBgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        onInit(context, attrs);
    }

    protected void onInit(@NonNull Context context, @Nullable AttributeSet attrs) {
    }

    public void setDimensionType(String dimensionRatio) {
        // Identical ratios are skipped, so repeated calls cause no relayout.
        if (!StringUtils.equals(this.dimensionRatio, dimensionRatio)) {
            this.dimensionRatio = dimensionRatio;
            constraintWidget.setDimensionRatio(0, dimensionRatio);

            // The static helper returns false when the parent is not a ConstraintLayout; in that
            // case this view requests layout and redraws itself.
            if (!setDimensionType(this, dimensionRatio)) {
                requestLayout();
                invalidate();
            }
        }
    }

    public static boolean setDimensionType(@NonNull View view, String dimensionRatio) {
        // Returns true for any ConstraintLayout parent, even when the params are not
        // ConstraintLayout.LayoutParams or the ratio is unchanged. setLayoutParams is called only
        // when the ratio actually differs.
        if (view.getParent() instanceof ConstraintLayout) {
            Executor.doIfCast(view.getLayoutParams(), ConstraintLayout.LayoutParams.class, params -> {
                if (!StringUtils.equals(params.dimensionRatio, dimensionRatio)) {
                    params.dimensionRatio = dimensionRatio;
                    view.setLayoutParams(params);
                }
            });
            return true;
        }
        return false;
    }
}
