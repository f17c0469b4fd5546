/*
 * AppCompat rating bar with the three standard constructors, each passed straight to the base
 * class, so it can come from XML or code.
 */
package com.talrivel.video.views.ratingbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * The stars of the rating prompt.
 */
public class JamRatingBar extends AppCompatRatingBar {

    public JamRatingBar(Context context) {
        super(context);
    }

    public JamRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JamRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
