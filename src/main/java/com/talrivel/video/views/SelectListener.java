package com.talrivel.video.views;

import android.view.View;

/**
 * Told when the user selects or unselects a file view.
 */
public interface SelectListener {
    void onSelected(View view, boolean isSelected);
}
