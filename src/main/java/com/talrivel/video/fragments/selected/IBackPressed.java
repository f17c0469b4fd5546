package com.talrivel.video.fragments.selected;

/**
 * A page that handles the back press itself before its activity does.
 */
public interface IBackPressed {
    /**
     * True when the press was consumed.
     */
    boolean onBackPressed();
}
