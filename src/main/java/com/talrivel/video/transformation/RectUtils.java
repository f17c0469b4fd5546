package com.talrivel.video.transformation;

import android.graphics.RectF;

/**
 * Corner arrays of rects, laid out as Matrix.mapPoints takes them: x0, y0, x1, y1, ... for
 * left-top, right-top, right-bottom, left-bottom.
 */
public class RectUtils {

    public static float[] getCornersFromRect(RectF rect) {
        return new float[]{
                rect.left, rect.top,
                rect.right, rect.top,
                rect.right, rect.bottom,
                rect.left, rect.bottom
        };
    }

    /**
     * The lengths of the first two edges of a (possibly rotated) rect: {width, height}. For a rect
     * 40 wide and 30 tall turned by any angle this gives {40, 30}.
     */
    public static float[] getRectSidesFromCorners(float[] corners) {
        return new float[]{
                (float) Math.hypot(corners[2] - corners[0], corners[3] - corners[1]),
                (float) Math.hypot(corners[4] - corners[2], corners[5] - corners[3])
        };
    }

    /**
     * The axis-aligned box around the corners.
     */
    public static RectF trapToRect(float[] corners) {
        RectF rect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for (int i = 1; i < corners.length; i += 2) {
            float x = corners[i - 1];
            float y = corners[i];
            rect.left = Math.min(rect.left, x);
            rect.top = Math.min(rect.top, y);
            rect.right = Math.max(rect.right, x);
            rect.bottom = Math.max(rect.bottom, y);
        }
        return rect;
    }
}
