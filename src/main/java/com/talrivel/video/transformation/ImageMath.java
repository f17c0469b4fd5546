/*
 * Stateless geometry helpers for the transformation code. They read scale, rotation and
 * translation back out of an android Matrix, fold angles to quadrants, do PointF arithmetic, and
 * test points against rotated rects and segments. calcCorrectTranslationForRectToBeInLimits
 * combines PointsOfRect altitude vectors with altitudeToLine and distance to work out a FIT or
 * FILL translation. Every method returns new objects and leaves its arguments unchanged.
 */
package com.talrivel.video.transformation;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talrivel.video.data.models.effects.ImageTransformEffect;

import java.util.List;

public class ImageMath {
  /**
   * Rounds to four decimals, e.g. 1.23456 → 12346 → 1.2346. The cast to float happens before the
   * division.
   */
  public static float round4(double a) {
    return (float) Math.round(a * 10000) / 10000;
  }

  public static PointF round4(PointF a) {
    return new PointF(round4(a.x), round4(a.y));
  }

  public static float getScale(Matrix m) {
    PointF f = getScales(m);
    return (f.x + f.y) / 2;
  }

  public static PointF getScales(Matrix m) {
    float[] p = new float[9];
    m.getValues(p);
    float scaleX = p[Matrix.MSCALE_X];
    float scaleY = p[Matrix.MSCALE_Y];
    float skewX = p[Matrix.MSKEW_X];
    float skewY = p[Matrix.MSKEW_Y];
    // Pairing each scale entry with its skew entry removes the rotation: postRotate(30) after
    // scale 2 stores 2cos30 and -2sin30, whose hypot is 2.
    scaleX = (float) Math.hypot(scaleX, skewX);
    scaleY = (float) Math.hypot(scaleY, skewY);
    return new PointF(scaleX, scaleY);
  }

  public static float getRotationInRadians(Matrix m) {
    float[] p = new float[9];
    m.getValues(p);
    float scaleX = p[Matrix.MSCALE_X];
    float skewX = p[Matrix.MSKEW_X];
    // A rotation θ stores cos θ in MSCALE_X and -sin θ in MSKEW_X, so negating atan2 gives θ in
    // (-π, π].
    return (float) -Math.atan2(skewX, scaleX);
  }

  public static float getRotationAngleInDegrees(Matrix m) {
    float radians = getRotationInRadians(m);
    return round4(normalizeAngle(toDegreesF(radians)));
  }

  private static float toDegreesF(double radians) {
    return (float) Math.toDegrees(radians);
  }

  public static RectF scaleRectTopLeft(RectF rect, float scale) {
    float w2 = rect.width() * scale;
    float h2 = rect.height() * scale;
    return new RectF(rect.left, rect.top, rect.left + w2, rect.top + h2);
  }

  /**
   * Folds an angle into (-45, 45] as its offset from the nearest multiple of 90: 100 gives 10 and
   * 350 gives -10. Inputs below -360 stay negative after normalizeAngle and return 0.
   */
  public static float angleOf45Range(double a) {
    float n = normalizeAngle(a);
    if (0 <= n && n <= 45) return n;
    if (45 < n && n <= 135) return n - 90;
    if (135 < n && n <= 225) return n - 180;
    if (225 < n && n <= 315) return n - 270;
    if (315 < n && n < 360) return n - 360;
    return 0;
  }

  public static float getQuadsAngleOf45Range(double a) {
    // Leaves the multiple of 90 the angle snaps to: 100 - 10 = 90, and 350 + 10 = 360, which
    // normalizes to 0.
    return normalizeAngle(a - angleOf45Range(a));
  }

  public static PointF getTranslation(Matrix currMatrix) {
    float[] p = new float[9];
    currMatrix.getValues(p);
    float x = p[Matrix.MTRANS_X];
    float y = p[Matrix.MTRANS_Y];
    return new PointF(x, y);
  }


  public static boolean rotatedRectContains(RectF rectF, float rotation, PointF point) {
    // Turning the point by -rotation about the rect center and testing the unturned rect is the
    // same as testing the point against the rect turned by rotation.
    float sin = (float) Math.sin(Math.toRadians(-rotation));
    float cos = (float) Math.cos(Math.toRadians(-rotation));
    PointF zeroPoint = new PointF(point.x - rectF.centerX(), point.y - rectF.centerY());
    PointF rotatedPoint = new PointF(zeroPoint.x * cos - zeroPoint.y * sin, zeroPoint.x * sin + zeroPoint.y * cos);
    PointF resultPoint = new PointF(rotatedPoint.x + rectF.centerX(), rotatedPoint.y + rectF.centerY());
    return rectF.contains(resultPoint.x, resultPoint.y);
  }

  public static float distance(PointF a, PointF b) {
    return (float) Math.hypot(Math.abs(a.x - b.x), Math.abs(a.y - b.y));
  }

  public static PointF diff(PointF a, PointF b) {
    return new PointF(b.x - a.x, b.y - a.y);
  }

  public static PointF sum(PointF a, PointF b) {
    return new PointF(a.x + b.x, a.y + b.y);
  }

  public static PointF sumInverted(PointF a, PointF b) {
    return new PointF(a.x - b.x, a.y - b.y);
  }

  public static float distanceToSegment(PointF a, PointF b, PointF c) {
    // In the collinear axis-aligned cases the result is 0 when a lies between b and c, and
    // otherwise the distance to the nearer endpoint.
    if (a.x == b.x && a.x == c.x) {
      if (Math.min(b.y, c.y) <= a.y && a.y <= Math.max(b.y, c.y)) {
        return 0;
      } else {
        return Math.min(Math.abs(a.y - b.y), Math.abs(a.y - c.y));
      }
    }
    if (a.y == b.y && a.y == c.y) {
      if (Math.min(b.x, c.x) <= a.x && a.x <= Math.max(b.x, c.x)) {
        return 0;
      } else {
        return Math.min(Math.abs(a.x - b.x), Math.abs(a.x - c.x));
      }
    }

    // triangle height over side b-c via Heron's formula
    float a1 = distance(b, c);
    // Otherwise the result is the distance from a to the whole line through b and c. For a=(0,3),
    // b=(0,0), c=(4,0) the sides are 4, 3 and 5, p=6, the area is 6 and the height is 3.
    float b1 = distance(a, b);
    float c1 = distance(a, c);
    float p = (a1 + b1 + c1) / 2;
    double s = Math.sqrt(Math.max(0, p * (p - a1) * (p - b1) * (p - c1)));
    return (float) (2 * s / a1);
  }

  public static PointF altitudeToLine(PointF pointsOfRect, PointF a, PointF b) {
    if (b.equals(a)) return new PointF(b.x, b.y);
    // f is the projection parameter along a→b and is not limited to [0, 1]. For point (2,5) with
    // a=(0,0) and b=(4,0), f = 8/16 = 0.5 and the foot is (2,0).
    float f = ((b.x - a.x) * (pointsOfRect.x - a.x) + (b.y - a.y) * (pointsOfRect.y - a.y)) /
        ((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
    return new PointF(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f);
  }

  public static PointF calcCorrectTranslationForRectToBeInLimits(PointsOfRect rs, PointsOfRect rb, PointF pointCorrectRect,
                                                                 ImageTransformEffect.LayoutType layoutType) {
    if (layoutType == ImageTransformEffect.LayoutType.CUSTOM) {
      return null;
    }

    PointF s = rs.getCenter();
    PointF b = rb.getCenter();
    PointF a;
    PointF c;
    switch (layoutType) {
      case FIT:
        // FIT uses up to two vectors from rb's corners to their feet on rs's edges. An empty list
        // returns the zero vector when the centers match, and otherwise throws at get(0).
        List<PointF> altitudeVector = rs.getAltitudesVectorsOfInsideRect(rb, 2);
        if (altitudeVector.isEmpty() && s.equals(b)) {
          return diff(b, b);
        }
        a = sum(b, altitudeVector.get(0));
        c = altitudeVector.size() > 1 ? sum(b, altitudeVector.get(1)) : b;
        break;
      case FILL:
        altitudeVector = rb.getAltitudesVectorsOfInsideRect(rs, 2);
        a = sum(s, altitudeVector.get(0));
        c = altitudeVector.size() > 1 ? sum(s, altitudeVector.get(1)) : s;
        break;
      default:
        return null;
    }

    // d is the foot of pointCorrectRect on line a–c. A foot that lies off the corners RectP builds
    // from a and c is replaced by the nearer of a and c.
    PointF d = altitudeToLine(pointCorrectRect, a, c);
    PointsOfRect rect = new RectP(a, c).getPointsOfCorners();
    if (rect.contains(d) || rect.overEdge(d)) {
      // okay
    } else {
      float a1 = distance(d, a);
      float b1 = distance(d, c);
      d = a1 < b1 ? a : c;
    }

    PointF t;
    switch (layoutType) {
      case FIT:
        t = diff(b, d);
        break;
      case FILL:
        t = diff(d, b);
        break;
      default:
        return null;
    }

    return t;
  }

  /**
   * returns angle between 0 and 360 for angles from -360 upward
   */
  public static float normalizeAngle(double a) {
    return (float) ((a + 360) % 360);
  }
}
