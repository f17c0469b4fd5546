package com.talrivel.video.recyclerview;

/**
 * A list holder (or the view it holds) that lets go of what it listens to when its item is
 * recycled. ReleasableRecyclerViewAdapter calls it.
 */
public interface IRecyclableObject {
    void onRecycle();
}
