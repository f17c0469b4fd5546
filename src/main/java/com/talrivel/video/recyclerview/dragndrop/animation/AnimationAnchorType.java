package com.talrivel.video.recyclerview.dragndrop.animation;

/**
 * Which edge of an item stays in place while the item's width animates: its left edge, its right
 * edge, or its centre.
 */
public enum AnimationAnchorType {
    LEFT,
    RIGHT,
    CENTER
}
