/*
 * Fixed width-to-height ratios for video, each exposed as a float ratio, a scale type and a "w:h"
 * string.
 */
package com.utils;

public enum VideoAspectRatio {
  ASPECT_RATIO_1x1(1, 1),
  ASPECT_RATIO_16x9(16, 9),
  ASPECT_RATIO_9x16(9, 16);

  VideoAspectRatio(int wScale, int hScale) {
    this.wScale = wScale;
    this.hScale = hScale;
  }

  public float getAspectRatio() {
    // The float cast avoids integer division, so 9:16 gives 0.5625 instead of 0.
    return wScale / (float) hScale;
  }

  public VideoScaleType toScaleType() {
    switch (this) {
      case ASPECT_RATIO_1x1:
        return VideoScaleType.CENTER_CROP;
      case ASPECT_RATIO_16x9:
        return VideoScaleType.FIT_WIDTH;
      case ASPECT_RATIO_9x16:
        return VideoScaleType.FIT_HEIGHT;
      default:
        return VideoScaleType.CENTER_CROP;
    }
  }

  int wScale;
	int hScale;

  @Override
  public String toString() {
    return wScale + ":" + hScale;
  }


  public String toDimensionRatio() {
    switch (this) {
      case ASPECT_RATIO_1x1:
        return "1:1";
      case ASPECT_RATIO_16x9:
        return "16:9";
      case ASPECT_RATIO_9x16:
        return "9:16";
    }

    // Reached only if a constant is added without a matching case above.
    throw new IllegalStateException("Unknown VideoAspectRatio value: " + name());
  }
}
