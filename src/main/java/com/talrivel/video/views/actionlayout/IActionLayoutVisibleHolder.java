/*
 * Receives done and cancel outcomes, keyed by the item's tag.
 */
package com.talrivel.video.views.actionlayout;

public interface IActionLayoutVisibleHolder {
    void onSuccess(int tag);
    void onCancel(int tag);
}
