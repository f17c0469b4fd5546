/*
 * Builds the android Matrix that places an image in a view for FIT, FILL and CUSTOM layouts, from
 * one uniform scale, an offset and a rotation. createInitMatrix (scale 1, no translation or
 * rotation) and createMatrix (values from an ImageTransformEffect) both feed internalCreateMatrix.
 * It sizes the image against the view, optionally starting from where a preview matrix already
 * maps it, and probes turned rect sizes through getRect.
 */
package com.talrivel.video.transformation;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SizeF;

import com.talrivel.video.data.models.effects.ImageTransformEffect;

@Deprecated
public class ImageTransformFactory {

  public static Matrix createInitMatrix(ImageTransformEffect.LayoutType layoutType,
                                        SizeF mViewSize, SizeF imageSize, Matrix previewMatrix
  ) {

    return internalCreateMatrix(1f, new PointF(0, 0), 0,
        0,
        layoutType, mViewSize, imageSize, previewMatrix);
  }

  public static Matrix createMatrix(ImageTransformEffect previewEffect,
                                    SizeF mViewSize, SizeF imageSize, Matrix previewMatrix) {
    float scale = previewEffect.getScale();
    PointF realTranslation = previewEffect.getRealTranslation(mViewSize);
    float rotationUserDegrees = previewEffect.getRotationAngleUserInDegrees();
    float rotationImageDegrees = previewEffect.getRotationAngle90InDegrees();
    ImageTransformEffect.LayoutType layoutType = previewEffect.getLayoutType();

    return internalCreateMatrix(scale, realTranslation, rotationUserDegrees,
        rotationImageDegrees, layoutType, mViewSize, imageSize, previewMatrix);
  }

  private static Matrix internalCreateMatrix(float scale, PointF realTranslation,
                                             float rotationUserDegrees, float rotation
      , ImageTransformEffect.LayoutType layoutType, SizeF mViewSize, SizeF imageSize, Matrix previewMatrix
  ) {
    float degrees;
    RectF rViewContent = new RectF(0, 0, mViewSize.getWidth(), mViewSize.getHeight());
    RectF rImage = new RectF(0, 0, imageSize.getWidth(), imageSize.getHeight());

    RectF rImageEnlarged;
    float scaleImageFromPreviewMatrix = 1;
    // Without a preview matrix the starting rect is the whole view and the preview scale is 1.
    // With one, the rect is the image size times the matrix's average scale, placed at the matrix
    // translation.
    if (previewMatrix != null) {
      scaleImageFromPreviewMatrix = ImageMath.getScale(previewMatrix);
      PointF translation = ImageMath.getTranslation(previewMatrix);
      rImageEnlarged = new RectF(translation.x, translation.y,
          translation.x + imageSize.getWidth() * scaleImageFromPreviewMatrix,
          translation.y + imageSize.getHeight() * scaleImageFromPreviewMatrix);
    } else {
      rImageEnlarged = new RectF(rViewContent);
    }

    // FIT, CUSTOM and the final rotate use this total angle, while FILL sizes the image by the
    // rotation argument alone.
    degrees = rotationUserDegrees + rotation;

    // This is the largest factor that keeps the starting rect inside the view on both axes: a
    // 2000×1000 rect in a 1000×800 view gives min(0.5, 0.8) = 0.5.
    float initialScaling = Math.min(rViewContent.width() / rImageEnlarged.width(), rViewContent.height() / rImageEnlarged.height());

    float scaleToFillTemp2;
    switch (layoutType) {
      case FIT:
        RectF rScaleFitProbableImage = getRect(rImageEnlarged, initialScaling, degrees);
        float scaleToFit;
        // A view that is relatively wider than the turned probe is limited by height, and
        // otherwise by width. The user and preview scales then multiply the result. FILL below
        // makes the opposite choice.
        if (mViewSize.getWidth() / mViewSize.getHeight() > rScaleFitProbableImage.width() / rScaleFitProbableImage.height()) {
          scaleToFit = mViewSize.getHeight() / rScaleFitProbableImage.height();
        } else {
          scaleToFit = mViewSize.getWidth() / rScaleFitProbableImage.width();
        }
        scaleToFit = scaleToFit * scale * scaleImageFromPreviewMatrix;

        float initialScalingF = initialScaling * scaleToFit;
        scaleToFillTemp2 = initialScalingF;
        break;
      case FILL:

        RectF rScaleFillProbableImage = getRect(rImageEnlarged, initialScaling, rotation);
        float scaleToFill;
        if (mViewSize.getWidth() / mViewSize.getHeight() > rScaleFillProbableImage.width() / rScaleFillProbableImage.height()) {
          scaleToFill = mViewSize.getWidth() / rScaleFillProbableImage.width();
        } else {
          scaleToFill = mViewSize.getHeight() / rScaleFillProbableImage.height();
        }

        // The probe is rescaled and turned by the rotation argument again, and its sides are
        // compared with the view turned by the full angle. The larger ratio wins, so the scale
        // follows whichever side needs more growth.
        RectF rScaleFillProbableImage2 = getRect(rScaleFillProbableImage, scaleToFill, rotation);
        RectF rViewRotated = getRect(rViewContent, 1, degrees);
        float[] imageSides = RectUtils.getRectSidesFromCorners(RectUtils.getCornersFromRect(rScaleFillProbableImage2));
        float ratioR = rViewRotated.width() / imageSides[0];
        float ratioS = rViewRotated.height() / imageSides[1];
        float ratio = Math.max(ratioR, ratioS);
        scaleToFillTemp2 = ratio * (scaleImageFromPreviewMatrix * scale * initialScaling * scaleToFill);
        break;
      case CUSTOM:
        scaleToFillTemp2 = scale * scaleImageFromPreviewMatrix;
        break;
      default:
        throw new IllegalStateException("Unknown layout type: " + layoutType.name());
    }

    Matrix matrix = new Matrix();
    // Scale is posted first so the later translation stays in view pixels instead of being scaled.
    matrix.postScale(scaleToFillTemp2, scaleToFillTemp2);

    if (layoutType == ImageTransformEffect.LayoutType.CUSTOM) {
      // CUSTOM moves the image's top-left to the left/top of the starting rect turned by the full
      // angle, plus realTranslation, and then rotates about that same point.
      RectF rViewRotated = getRect(rImageEnlarged, 1, degrees);
      matrix.postTranslate(rViewRotated.left + realTranslation.x, rViewRotated.top + realTranslation.y);
      matrix.postRotate(degrees, rViewRotated.left + realTranslation.x, rViewRotated.top + realTranslation.y);
    } else {
      // center the scaled image in the view, then rotate around its center
      RectF imageScale = ImageMath.scaleRectTopLeft(rImage, scaleToFillTemp2);
      // Half the leftover space on each axis centers the image: a 1000-wide view and an 800-wide
      // scaled image give dx 100.
      float dxsh = (rViewContent.width() - imageScale.width()) / 2;
      float dysh = (rViewContent.height() - imageScale.height()) / 2;

      imageScale.offset(dxsh, dysh);

      matrix.postTranslate(dxsh, dysh);
      // The rotation is posted after the translation and pivots on the moved image's center, so
      // the image turns in place rather than about the view origin.
      matrix.postRotate(degrees, imageScale.centerX(), imageScale.centerY());
    }
    return matrix;
  }

  public static RectF getRect(RectF rect, float scale, float degrees) {
    return getRect(rect.left, rect.top, rect.width(), rect.height(), scale, degrees);
  }

  /**
   * Maps the corners of a width×height rect at the origin through the scale, then a rotation about
   * the origin, then the offset, and returns RectUtils.trapToRect of them. The layout branches
   * read its size, and CUSTOM reads its left/top.
   */
  private static RectF getRect(float offsetX, float offsetY, float width, float height, float scale, float degrees) {
    RectF rScaleFillProbableImage = new RectF(0, 0, width, height);
    float[] corners = RectUtils.getCornersFromRect(rScaleFillProbableImage);
    float[] mapped = new float[8];
    Matrix probable = new Matrix();
    probable.postScale(scale, scale);
    probable.postRotate(degrees);
    probable.postTranslate(offsetX, offsetY);
    probable.mapPoints(mapped, corners);
    return RectUtils.trapToRect(mapped);
  }
}
