package com.talrivel.video.recyclerview.dragndrop.animation;

/**
 * How one item's width animation runs: which position is the one the user holds (only that item
 * is shifted under the finger), the direction, the edge that stays in place and the collapsed
 * width.
 */
public class AnimationOptions {
    public final int centerIndex;
    public final boolean isExpanding;
    public final AnimationAnchorType anchorType;
    public final int collapsedSize;

    public AnimationOptions(int centerIndex, boolean isExpanding, AnimationAnchorType anchorType, int collapsedSize) {
        this.centerIndex = centerIndex;
        this.isExpanding = isExpanding;
        this.anchorType = anchorType;
        this.collapsedSize = collapsedSize;
    }
}
