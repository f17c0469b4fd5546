package com.talrivel.video.views;

/**
 * A view that reports its selection to a listener.
 */
public interface ISelectedView {
    void setSelectListener(SelectListener selectListener);

    SelectListener getSelectListener();
}
