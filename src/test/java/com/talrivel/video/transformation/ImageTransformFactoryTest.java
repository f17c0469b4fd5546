package com.talrivel.video.transformation;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.SizeF;

import com.talrivel.video.data.models.effects.ImageTransformEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photo editor's matrices: a photo shown fit-centred in the view (the preview matrix) is
 * placed by its layout type. FIT keeps it whole inside the view, FILL covers the view, and a
 * quarter turn fits the turned photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTransformFactoryTest {

    private static final SizeF VIEW = new SizeF(1000, 500);

    private static Matrix fitCenter(SizeF image) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                new RectF(0, 0, VIEW.getWidth(), VIEW.getHeight()), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    private static RectF place(ImageTransformEffect effect, SizeF image) {
        Matrix matrix = ImageTransformFactory.createMatrix(effect, VIEW, image, fitCenter(image));
        RectF rect = new RectF(0, 0, image.getWidth(), image.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    private static void assertRect(RectF expected, RectF actual) {
        assertEquals(expected.left, actual.left, 0.5f);
        assertEquals(expected.top, actual.top, 0.5f);
        assertEquals(expected.right, actual.right, 0.5f);
        assertEquals(expected.bottom, actual.bottom, 0.5f);
    }

    @Test
    public void fitKeepsThePhotoWholeAndFillCoversTheView() {
        SizeF square = new SizeF(2000, 2000);
        // FIT: the square is as tall as the view, centred across it.
        assertRect(new RectF(250, 0, 750, 500), place(new ImageTransformEffect(ImageTransformEffect.LayoutType.FIT), square));
        // FILL: as wide as the view, centred, cropped at top and bottom.
        assertRect(new RectF(0, -250, 1000, 750), place(new ImageTransformEffect(ImageTransformEffect.LayoutType.FILL), square));
    }

    @Test
    public void quarterTurnFitsTheTurnedPhoto() {
        ImageTransformEffect effect = new ImageTransformEffect(ImageTransformEffect.LayoutType.FIT);
        effect.rotationAngle90InDegrees = 90;
        SizeF wide = new SizeF(2000, 1000);

        Matrix matrix = ImageTransformFactory.createMatrix(effect, VIEW, wide, fitCenter(wide));
        RectF rect = new RectF(0, 0, wide.getWidth(), wide.getHeight());
        matrix.mapRect(rect);

        // Turned upright it is 250 x 500: the view's full height, centred.
        assertRect(new RectF(375, 0, 625, 500), rect);
        assertEquals(90f, ImageMath.getRotationAngleInDegrees(matrix), 0.01f);
        assertEquals(0.25f, ImageMath.getScale(matrix), 0.001f);
    }
}
