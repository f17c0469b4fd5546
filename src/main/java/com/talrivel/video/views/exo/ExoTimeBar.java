package com.talrivel.video.views.exo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

/**
 * Time bar of the custom player controls (exo_progress). It is ExoPlayer's own bar, so the
 * player's control view drives it; ExoControlsWrapper only holds it.
 */
public class ExoTimeBar extends DefaultTimeBar {

    public ExoTimeBar(Context context) {
        super(context);
    }

    public ExoTimeBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoTimeBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
