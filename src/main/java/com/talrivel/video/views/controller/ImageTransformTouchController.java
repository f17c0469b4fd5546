package com.talrivel.video.views.controller;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SizeF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.talrivel.video.data.models.effects.ImageEffectWrapper;
import com.talrivel.video.data.models.effects.ImageTransformEffect;
import com.talrivel.video.transformation.ImageMath;
import com.talrivel.video.transformation.ImageTransformFactory;
import com.talrivel.video.transformation.PointsOfRect;
import com.talrivel.video.transformation.RectP;
import com.talrivel.video.transformation.RectUtils;
import com.talrivel.video.views.AniScaleImageView;
import com.utils.animations.AnimateUtils;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable;
import com.utils.runnable.ObjRunnable2;

/**
 * ImageTransformController is used for setting up Scaling and Dragging for ImageView element.
 */
public class ImageTransformTouchController {
    private RectP overlayBounds;
    private ImageTransformEffect.LayoutType layoutType = ImageTransformEffect.LayoutType.CUSTOM;
    private Matrix matrix;
    private Matrix prevMatrix;
    private final ImageView imageView;
    protected RectP imageBounds;
    private float mMidPntX, mMidPntY;
    private final View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The midpoint is refreshed only while two or more pointers are down. Scaling pivots
            // on the last stored value.
            if (motionEvent.getPointerCount() > 1) {
                // Midpoint between the first two pointers
                mMidPntX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2;
                mMidPntY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;
            }

            // The matrix is applied after both detectors have run, so one frame shows drag and
            // zoom together. Returning true keeps the rest of the gesture coming to this listener.
            mGestureDetector.onTouchEvent(motionEvent);
            mScaleDetector.onTouchEvent(motionEvent);
            applyMatrix();
            return true;
        }
    };
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private ImageTransformTouchController.TransformationListener transformationListener;

    public interface TransformationListener {
        void onZoom();
        void onMatrixUpdated(Matrix matrix);
    }

    private ImageTransformTouchController(ImageView imageView, Matrix matrix) {
        this.imageView = imageView;
        // Both fields refer to the caller's Matrix itself, so gestures change that object. Only
        // resetMatrix gives each field its own copy.
        this.prevMatrix = matrix;
        this.matrix = matrix;
        // Without a drawable the bounds are an empty rect, which turns off the FIT and FILL
        // limits.
        imageBounds = Executor.getIfExists(imageView.getDrawable(), drawable ->
                        new RectP(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectP());
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureListener(), null, true);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleListener());
    }

    /**
     * Method that wraps touches to the ImageView for Image Transformation.
     * @param imageView - The ImageView that will catch Touch Events.
     * @param matrix    - Start Matrix.
     * @return - The working ImageTransformController.
     */
    public static ImageTransformTouchController wrapTouches(ImageView imageView, Matrix matrix) {
        ImageTransformTouchController imageTransformTouchController = new ImageTransformTouchController(imageView, matrix);
        // setup touch listener
        imageView.setOnTouchListener(imageTransformTouchController.imageTouchListener);
        return imageTransformTouchController;
    }

    /**
     * The method is used to get the EffectBuilder which is able to create Effect Matrix
     * and apply it to the current Image.
     * @param imageView          - The ImageView that provide the current Image Matrix.
     * @param imageEffectWrapper - The Image Effect that contains params of Transformation.
     * @return - The EffectBuilder which is a Wrapper of Effect Matrix.
     */
    public static EffectBuilder with(AniScaleImageView imageView, ImageEffectWrapper imageEffectWrapper) {
        return new EffectBuilder(imageView, imageEffectWrapper);
    }

    /**
     * Setup a new Matrix Transformation for the ImageView.
     * @param matrix - New Matrix instance.
     */
    public void resetMatrix(Matrix matrix) {
        // Copies are taken so later gestures do not change the matrix that was passed in, and so
        // matrix and prevMatrix are no longer one object.
        this.matrix = new Matrix(matrix);
        this.prevMatrix = new Matrix(matrix);
    }

    /**
     * Sets the listener notified about matrix changes.
     * @param transformationListener - The listener.
     */
    public void setTransformationListener(ImageTransformTouchController.TransformationListener transformationListener) {
        this.transformationListener = transformationListener;
    }

    /**
     * Setup overlay bounds for the layout.
     * @param layoutType - The type of Layout.
     * @param layoutSize - The size of the Layout.
     * @return - Indicator that the state allowed.
     */
    public boolean setOverlayBounds(ImageTransformEffect.LayoutType layoutType, SizeF layoutSize) {
        // A null layoutSize leaves overlayBounds null, and the state check then passes.
        this.overlayBounds = Executor.getIfExists(layoutSize, ls->new RectP(0, 0, ls.getWidth(), ls.getHeight()));
        this.layoutType = layoutType;
        return checkCurrentStateAllowed();
    }

    /**
     * Check that Matrix fit to the Layout.
     */
    private boolean checkCurrentStateAllowed() {
        // CUSTOM, or missing or empty bounds, always count as allowed. FILL requires the
        // transformed image to cover the layout. FIT requires the layout to contain it.
        if (layoutType == ImageTransformEffect.LayoutType.CUSTOM) {
            return true;
        }
        if (overlayBounds == null || overlayBounds.isEmpty() || imageBounds == null || imageBounds.isEmpty()) {
            return true;
        }
        PointsOfRect transformedCorners = imageBounds.getPointsOfCorners();
        transformedCorners.mapPoints(new Matrix(matrix));
        PointsOfRect limits = overlayBounds.getPointsOfCorners();

        switch (layoutType) {
            case FILL:
                return transformedCorners.containsOrOverEdges(limits);
            case FIT:
                return limits.containsOrOverEdges(transformedCorners);
            case CUSTOM:
            default:
                return true;
        }
    }

    /**
     * Calculate range of drag for change translation.
     * @param dist - The Vector of translation (drag path).
     */
    private void checkDragLimitation(PointF dist) {
        // no limits for the custom layout
        if (layoutType == ImageTransformEffect.LayoutType.CUSTOM) {
            return;
        }
        if (overlayBounds == null || overlayBounds.isEmpty() || imageBounds == null || imageBounds.isEmpty()) {
            return;
        }
        // Rotation is read from prevMatrix, which the listeners keep equal to matrix before each
        // drag step.
        if (layoutType == ImageTransformEffect.LayoutType.FILL && (ImageMath.getRotationAngleInDegrees(prevMatrix) % 90) != 0) {
            dist.set(0, 0); // block dragging when the rotation isn't a multiple of 90 degrees
            return;
        }

        // The image corners are mapped through the current matrix and reduced to an axis-aligned
        // rect, so the limit math works on a box even when the image is rotated.
        float[] src = RectUtils.getCornersFromRect(new RectF(0, 0, imageBounds.width(), imageBounds.height()));
        float[] dst = new float[8];
        prevMatrix.mapPoints(dst, src);
        RectF trappedCurRect = RectUtils.trapToRect(dst);
        PointsOfRect looseRect = new PointsOfRect(new PointF[]{
                new PointF(trappedCurRect.left, trappedCurRect.top),
                new PointF(trappedCurRect.right, trappedCurRect.top),
                new PointF(trappedCurRect.right, trappedCurRect.bottom),
                new PointF(trappedCurRect.left, trappedCurRect.bottom)
        });
        PointsOfRect limits = overlayBounds.getPointsOfCorners();
        // For FIT the image centre is moved by the drag. For FILL the drag is applied inverted to
        // the layout centre. CUSTOM never gets here because it returned earlier.
        PointF startPoint = Executor.getWhen(layoutType, PointF.class)
            .ifCase(t -> t == ImageTransformEffect.LayoutType.FIT).then(() -> ImageMath.sum(looseRect.getCenter(), dist))
            .ifCase(t -> t == ImageTransformEffect.LayoutType.FILL).then(() -> ImageMath.sumInverted(limits.getCenter(), dist))
            .get();

        // When no correction is returned, dist keeps the requested drag.
        Executor.doIfExists(ImageMath.calcCorrectTranslationForRectToBeInLimits(limits, looseRect,
                                startPoint, layoutType),
                dist::set);
    }



    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        final PointF dist = new PointF();
        @Override
        public boolean onDown(MotionEvent e) {
            boolean b = super.onDown(e);
            // prevMatrix is synced at the start of every gesture, so limits and rotation are read
            // from the current state.
            prevMatrix.set(matrix);
            return b;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports the previous position minus the current one. Negating it
            // gives movement in the finger's direction.
            dist.set(-distanceX, -distanceY);
            // A zero-length step is skipped, so the listener is not notified.
            if (dist.length() > 0) {
                checkDragLimitation(dist);
                // translate matrix for sending it to the Effect params
                matrix.postTranslate(dist.x, dist.y);
                // prevMatrix follows each step, so the next limit check starts from the position
                // just applied.
                prevMatrix.set(matrix);
                Executor.doIfExists(transformationListener, l->l.onMatrixUpdated(matrix));
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            // Zoom pivots on the two-finger midpoint and is not checked against the FIT or FILL
            // limits.
            matrix.postScale(mScaleFactor, mScaleFactor, mMidPntX, mMidPntY);
            prevMatrix.set(matrix);
            if (transformationListener!=null) {
                transformationListener.onZoom();
                transformationListener.onMatrixUpdated(matrix);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean scale = super.onScaleBegin(detector);
            prevMatrix.set(matrix);
            return scale;
        }

    }

    /**
     * Getter for Matrix Transformation instance.
     * @return - The initial or current matrix transformation instance.
     */
    public Matrix getMatrix() {
        // This returns the live instance, so changing it changes the controller's state.
        return matrix;
    }

    /**
     * Apply transform matrix to the ImageView.
     */
    private void applyMatrix() {
        // ImageView uses this matrix only with the MATRIX scale type, which
        // getEffectTransformationMatrix sets.
        imageView.setImageMatrix(matrix);
    }


    /**
     * The EffectBuilder is able to create Effect Matrix, apply it to the current image and
     * to pass these params to the ImageTransformController.
     */
    public static class EffectBuilder {
        private final AniScaleImageView imageView;
        private final ImageEffectWrapper imageEffectWrapper;
        private Matrix normalizedMatrix;
        private TransformationListener transformationListener;
        ImageTransformTouchController imageTransformTouchController;
        private ObjRunnable<ImageTransformTouchController> callback;
        private ObjRunnable2<Matrix, ImageTransformTouchController> callback2;
        private EffectBuilder(AniScaleImageView imageView, ImageEffectWrapper imageEffectWrapper) {
            this.imageView = imageView;
            this.imageEffectWrapper = imageEffectWrapper;
        }

        public EffectBuilder normalizeTo(Matrix normalizedMatrix) {
            this.normalizedMatrix = normalizedMatrix;
            return this;
        }

        public EffectBuilder withExistController(ImageTransformTouchController imageTransformTouchController) {
            this.imageTransformTouchController = imageTransformTouchController;
            return this;
        }

        public EffectBuilder setTransformationListener(TransformationListener transformationListener) {
            this.transformationListener = transformationListener;
            return this;
        }

        /**
         * The two onFinish variants exclude each other: setting one clears the other.
         */
        public EffectBuilder onFinish(ObjRunnable<ImageTransformTouchController> callback) {
            this.callback = callback;
            this.callback2 = null;
            return this;
        }

        public EffectBuilder onFinish(ObjRunnable2<Matrix, ImageTransformTouchController> callback) {
            this.callback = null;
            this.callback2 = callback;
            return this;
        }

        public void applyEffect() {
            applyEffect(true);
        }
        public void applyEffect(boolean animate) {
            applyEffectTransformation(imageView, imageEffectWrapper, normalizedMatrix, (fromMatrix, toMatrix)->{
                // A reused controller keeps its own listener. The builder's listener is attached
                // only to a newly created controller.
                if (imageTransformTouchController != null) {
                    // prepare controller for working with new Matrix (ResetMatrix)
                    imageTransformTouchController.resetMatrix(toMatrix);
                } else {
                    // create new controller
                    imageTransformTouchController = ImageTransformTouchController.wrapTouches(imageView, toMatrix);
                    imageTransformTouchController.setTransformationListener(transformationListener);
                }
                Executor.doIfExists(callback, it->it.run(imageTransformTouchController));
                // This callback gets a copy of the matrix from before the transformation.
                Executor.doIfExists(callback2, it->it.run(new Matrix(fromMatrix), imageTransformTouchController));
                // The listener is notified last, after both finish callbacks.
                if (imageTransformTouchController.transformationListener!=null
                        && imageTransformTouchController.getMatrix()!=null) {
                    imageTransformTouchController.transformationListener.onMatrixUpdated(imageTransformTouchController.getMatrix());
                }
            }, animate);
        }

        private void applyEffectTransformation(AniScaleImageView imageView, ImageEffectWrapper imageEffectWrapper,
                                              Matrix top, ObjRunnable2<Matrix, Matrix> transformWasApplied, boolean animate) {
            if (animate) {
                // The view size is awaited first. The UI-thread post gets 0 when the size was
                // reported late, otherwise 100. The start matrix is captured when the post runs,
                // before animating.
                Executor.runOnViewSize(imageView, (view, viewLate) -> Executor.runInUIThreadAsync(()->{
                    Matrix fromMatrix = new Matrix(imageView.getImageMatrix());
                    AnimateUtils.animateMatrix(imageView, getEffectTransformationMatrix(imageView, imageEffectWrapper, top), 100,
                            Executor.getIfExists(imageView.getImageTransformListener(), l -> l::onMatrixUpdated),
                            transformWasApplied !=null ? (m)->transformWasApplied.run(fromMatrix, m): null);
                }, viewLate?0:100));
            } else {
                // Without animation the matrix is set and the callback runs at once, on the
                // caller's thread.
                Matrix fromMatrix = new Matrix(imageView.getImageMatrix());
                Matrix toMatrix = getEffectTransformationMatrix(imageView, imageEffectWrapper, top);
                imageView.setImageMatrix(toMatrix);
                if (transformWasApplied!=null) {
                    transformWasApplied.run(fromMatrix,toMatrix );
                }
            }

        }


        /**
         * Method that created a New Effect Transformation.
         * NOTE: The method returned a ready Matrix transformation and doesn't apply it to the image.
         *
         * @param imageView          - The ImageView that provide the current image size.
         * @param imageEffectWrapper - The Image Effect that contains params of Transformation.
         * @param top                - The matrix to normalize to, or null to start from the current image matrix.
         * @return - New Effect Matrix.
         */
        private Matrix getEffectTransformationMatrix(AniScaleImageView imageView, ImageEffectWrapper imageEffectWrapper, Matrix top) {
            SizeF currentImageSize = imageView.getImageSize();
            // The copy is taken before the scale type switches to MATRIX, so it holds the
            // transform the view showed until now.
            Matrix topCopy = new Matrix(imageView.getImageMatrix());
            // properties
            boolean useTopAsInit = top == null;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            // save the current image matrix as the initial transformation when no matrix is given
            if (useTopAsInit) {
                imageEffectWrapper.saveInitTransformation(imageView.getViewSize(), currentImageSize, topCopy);
            }
            // logic section
            if (imageEffectWrapper.getLayoutType() == ImageTransformEffect.LayoutType.CUSTOM) {
                SizeF viewSize = imageView.getViewSize();
                // scale for top
                float scale = useTopAsInit ? imageEffectWrapper.getEffect().getScale() * ImageMath.getScale(topCopy) : ImageMath.getScale(topCopy);
                // create matrix
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // for top
                float angle = imageEffectWrapper.getEffect().getFullRotationAngleInDegrees();
                // On the init path the scale and angle computed here are not used, and the factory
                // builds the matrix.
                if (useTopAsInit) {
                    return ImageTransformFactory.createMatrix(imageEffectWrapper.getEffect(), imageView.getViewSize(), currentImageSize, topCopy);
                }
                RectF resultRect = new RectF(0, 0, currentImageSize.getWidth() * scale, currentImageSize.getHeight() * scale);
                // This centres the scaled image. A 1080x1920 view with a 500x400 image at scale 2
                // (1000x800) gives dx 40 and dy 560, and the rotation pivots at (540, 960).
                float dx = (viewSize.getWidth() - resultRect.width()) / 2;
                float dy = (viewSize.getHeight() - resultRect.height()) / 2;
                matrix.postTranslate(dx, dy);
                matrix.postRotate(angle, dx + resultRect.width() / 2, dy + resultRect.height() / 2);

                return matrix;
            }
            Matrix matrix = ImageTransformFactory.createMatrix(
                    imageEffectWrapper.getEffect(),
                    imageView.getViewSize(),
                    currentImageSize,
                    useTopAsInit ? topCopy : top
            );
            // The effect's real translation is added only on the init path. With a target matrix
            // the factory result is returned as is.
            if (useTopAsInit) {
                PointF realTranslation = imageEffectWrapper.getEffect().getRealTranslation(imageView.getViewSize());
                matrix.postTranslate(realTranslation.x, realTranslation.y);
            }
            return matrix;
        }
    }
}
