package com.talrivel.video.fragments.selected;

/**
 * Told by a page when its back stack becomes empty or not, so the toolbar shows back or cancel.
 */
public interface INavigation {
    void changeBackStack(boolean backStack);
}
