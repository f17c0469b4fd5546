/*
 * Adds per-tag show and view-blink events to the success and cancel callbacks.
 */
package com.talrivel.video.views.actionlayout;

import android.view.View;

public interface IActionLayoutHolder extends IActionLayoutVisibleHolder {
    void onShow(int tag);
    void onViewBlinked(int tag, View view, boolean show);
}
