package com.talrivel.video.transformation;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A RectF that hands out its corners as points, in polygon order: left-top, right-top,
 * right-bottom, left-bottom. PointsOfRect walks consecutive corners as the rect's edges.
 */
public class RectP extends RectF {

    public RectP() {
        super();
    }

    public RectP(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    /**
     * The rect spanned by two opposite corners, in whichever order they come.
     */
    public RectP(PointF a, PointF c) {
        super(Math.min(a.x, c.x), Math.min(a.y, c.y), Math.max(a.x, c.x), Math.max(a.y, c.y));
    }

    public PointF[] get4Corners() {
        return new PointF[]{
                new PointF(left, top),
                new PointF(right, top),
                new PointF(right, bottom),
                new PointF(left, bottom)
        };
    }

    /**
     * New points each call, so mapping them leaves this rect as it is.
     */
    public PointsOfRect getPointsOfCorners() {
        return new PointsOfRect(get4Corners());
    }
}
