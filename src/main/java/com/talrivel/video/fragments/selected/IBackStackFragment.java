package com.talrivel.video.fragments.selected;

/**
 * A page that keeps its own stack of child screens.
 */
public interface IBackStackFragment {
    boolean hasFragmentsObBackStack();
}
