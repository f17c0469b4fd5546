/*
 * Treats four corner points as a quad and answers geometric questions about it. These cover
 * whether points or another rect lie inside (by winding number) or within a tolerance of an edge,
 * the quad's bounding RectP and center, and vectors from another rect's corners to this quad's
 * edges. The array given to the constructor is stored and returned as is. mapPoints moves those
 * same PointF objects, so every holder of the array sees the mapped corners.
 */
package com.talrivel.video.transformation;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class PointsOfRect {
  private static final int CORNERS_COUNT = 4;
  private final PointF[] points;

  public PointsOfRect(PointF[] points) {
    // The edge loops treat the four points as the closed path 0→1→2→3→0.
    if (points.length != 4) throw new IllegalArgumentException("Must be 4 points!");
    this.points = points;
  }

  public PointF[] getPoints() {
    return points;
  }

  public void mapPoints(Matrix matrix) {
    float[] dst = toFloats();
    matrix.mapPoints(dst);
    fromFloats(dst);
  }

  private float[] toFloats() {
    float[] result = new float[8];
    for (int i = 0; i < 8; i += 2) {
      result[i] = points[i / 2].x;
      result[1 + i] = points[i / 2].y;
    }
    return result;
  }

  private void fromFloats(float[] dst) {
    if (dst.length != 8) throw new IllegalArgumentException("Must be 8 coordinates!");
    for (int i = 0; i < 8; i += 2) {
      points[i / 2].x = dst[i];
      points[i / 2].y = dst[1 + i];
    }
  }

  public boolean contains(RectP rectX2) {
    // Returns true only when all four corners pass the point test below, where a corner lying
    // exactly on an edge may fail.
    PointF[] corners = rectX2.get4Corners();
    for (PointF p1 : corners) {
      if (!contains(p1)) {
        return false;
      }
    }
    return true;
  }

  // winding number test
  public boolean contains(PointF p) {
    boolean result = false;
    int counter = 0;
    for (int i = 0; i < points.length; i++) {
      PointF p1 = points[i];
      PointF p2;
      if (i + 1 < points.length) {
        p2 = points[i + 1];
      } else {
        p2 = points[0];
      }
      // The cross product's sign tells which side of p1→p2 the point lies on. Upward crossings
      // with a positive sign add one and downward crossings with a negative sign subtract one. Any
      // nonzero total means inside, whichever way the corners wind.
      if (p1.y <= p.y) {
        if (p2.y > p.y)
          if ((p2.x - p1.x) * (p.y - p1.y) - (p.x - p1.x) * (p2.y - p1.y) > 0) {
            counter++;
          }
      } else if (p2.y <= p.y)
        if ((p2.x - p1.x) * (p.y - p1.y) - (p.x - p1.x) * (p2.y - p1.y) < 0) {
          counter--;
        }
    }
    // A point exactly on an edge gives a zero cross product and may count as outside;
    // containsOrOverEdges pairs this test with overEdge.
    result = counter != 0;
    return result;
  }

  public boolean containsOrOverEdges(PointsOfRect other) {
    PointF[] ps = other.getPoints();
    for (PointF p : ps) {
      if (!contains(p) && !overEdge(p)) {
        return false;
      }
    }
    return true;
  }

  public boolean overEdge(PointF p) {
    // The default tolerance is 0.1. For slanted edges distanceToSegment measures to the full line,
    // so points near an edge's extension also match.
    return overEdge(p, 0.1f);
  }

  public boolean overEdge(PointF p, float error) {
    for (int i = 0; i < points.length; i++) {
      PointF p1 = points[i];
      PointF p2;
      if (i + 1 < points.length) {
        p2 = points[i + 1];
      } else {
        p2 = points[0];
      }
      double h = ImageMath.distanceToSegment(p, p1, p2);
      if (h <= error) {
        return true;
      }
    }
    return false;
  }

  public RectP boundRect() {
    // Inverted infinite bounds let the first point set all four sides.
    RectP result = new RectP(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
    for (PointF point : points) {
      result.left = Math.min(result.left, point.x);
      result.top = Math.min(result.top, point.y);
      result.right = Math.max(result.right, point.x);
      result.bottom = Math.max(result.bottom, point.y);
    }
    return result;
  }

  public PointF getCenter() {
    // x comes from corners 0 and 1 and y from corners 0 and 2; for (0,0),(4,0),(4,2),(0,2) this
    // gives (2,1).
    return new PointF((points[0].x + points[1].x) / 2, (points[0].y + points[2].y) / 2);
  }

  public List<PointF> getAltitudesVectorsOfInsideRect(RectP rect, int maxAltitudes) {
    PointF[] rs = rect.get4Corners();
    return getAltitudesVectorsOfInsideRect(rs, maxAltitudes);
  }

  public List<PointF> getAltitudesVectorsOfInsideRect(PointsOfRect inside, int maxAltitudes) {
    PointF[] rs = inside.getPoints();
    return getAltitudesVectorsOfInsideRect(rs, maxAltitudes);
  }

  private List<PointF> getAltitudesVectorsOfInsideRect(PointF[] rs, int maxAltitudes) {
    List<AltInfo> altitudes = new ArrayList<>(CORNERS_COUNT);
    List<AltInfo> tmpAltitudes = new ArrayList<>(CORNERS_COUNT);
    // for every edge keep the nearest inside corner and its foot on that edge
    for (int i = 0; i < 4; i++) {
      PointF p1 = points[i];
      PointF p2 = (i + 1 < 4) ? points[i + 1] : points[0];
      for (int j = 0; j < CORNERS_COUNT; j++) {
        PointF point = rs[j];
        // Point, foot and distance are rounded to four decimals so distances that differ only by
        // float noise compare equal in the sorts and in the tie filter below.
        PointF alt = ImageMath.altitudeToLine(point, p1, p2);
        alt = ImageMath.round4(alt);
        float distance = ImageMath.distance(point, alt);
        distance = ImageMath.round4(distance);
        tmpAltitudes.add(new AltInfo(ImageMath.round4(point), alt, distance));
      }
      ArrayUtils.sort(tmpAltitudes, (o1, o2) -> Float.compare(o1.dist, o2.dist), false);
      altitudes.add(tmpAltitudes.get(0));
      tmpAltitudes.clear();
    }

    List<AltInfo> actual = altitudes;

    // Only a limit of 1 to 3 cuts the list: it is sorted and limited to maxAltitudes, then only
    // entries strictly farther than every dropped entry stay. A tie with a dropped distance can
    // therefore shorten or empty the result. Other limits return all four vectors.
    if (maxAltitudes > 0 && maxAltitudes < 4) {
      actual = ArrayUtils.sort(altitudes, (o1, o2) -> Float.compare(o1.dist, o2.dist), true);
      actual = ArrayUtils.limit(actual, maxAltitudes);
      List<AltInfo> finalActual = actual;
      // AltInfo has no equals, so contains matches the same objects rather than equal values.
      List<AltInfo> exclude = ArrayUtils.filteredArray(altitudes, altInfo -> !finalActual.contains(altInfo));

      float maxExcludedDist = ArrayUtils.max(ArrayUtils.convert(exclude, altInfo -> altInfo.dist), Float::compareTo);
      actual = ArrayUtils.filteredArray(actual, altInfo -> altInfo.dist > maxExcludedDist);
    }

    // Each vector runs from the inner corner to its foot on the edge (alt - point).
    List<PointF> result = ArrayUtils.convert(actual, altInfo -> ImageMath.round4(ImageMath.diff(altInfo.point, altInfo.alt)));

    return result;
  }

  private static class AltInfo {
    float dist;
    PointF point, alt;

    public AltInfo(PointF point, PointF alt, float dist) {
      this.dist = dist;
      this.point = point;
      this.alt = alt;
    }
  }
}
