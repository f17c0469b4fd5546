package com.talrivel.video.data.models.effects;

import android.graphics.Matrix;
import android.util.SizeF;

/**
 * The image editor's working copy of an image segment's transform. It remembers the transform the
 * image had when the editor showed it, so that a custom layout can be stored relative to it.
 */
public class ImageEffectWrapper {
    private final ImageTransformEffect effect;
    private ImageTransformEffect initEffect;

    public ImageEffectWrapper() {
        this.effect = new ImageTransformEffect();
    }

    public ImageEffectWrapper(ImageTransformEffect effect) {
        this.effect = effect != null ? effect.copy() : new ImageTransformEffect();
    }

    /**
     * A fresh default transform for the same image: it keeps only the other wrapper's initial
     * transform.
     */
    public ImageEffectWrapper(ImageEffectWrapper wrapper) {
        this.effect = new ImageTransformEffect();
        this.initEffect = wrapper.initEffect;
    }

    public ImageTransformEffect getEffect() {
        return effect;
    }

    public ImageTransformEffect.LayoutType getLayoutType() {
        return effect.getLayoutType();
    }

    /**
     * True when the layout changed.
     */
    public boolean setLayoutType(ImageTransformEffect.LayoutType layoutType) {
        if (effect.layoutType != layoutType) {
            effect.layoutType = layoutType;
            return true;
        }
        return false;
    }

    /**
     * Steps to the next layout; leaving a custom layout drops its scale and position.
     */
    public ImageTransformEffect.LayoutType nextLayoutType() {
        if (effect.layoutType == ImageTransformEffect.LayoutType.CUSTOM) {
            effect.resetScaleAndTranslation();
        }
        effect.layoutType = effect.nextLayoutType();
        return effect.layoutType;
    }

    /**
     * Turns the image a further quarter clockwise.
     */
    public ImageTransformEffect nextRotation() {
        effect.rotationAngle90InDegrees = (effect.rotationAngle90InDegrees + 90f) % 360f;
        return effect;
    }

    public float getRotationAngleUserInDegrees() {
        return effect.getRotationAngleUserInDegrees();
    }

    /**
     * The effect when the angle changed, otherwise null.
     */
    public ImageTransformEffect setRotationAngleUserInDegrees(float angle) {
        if (effect.rotationAngleUserInDegrees != angle) {
            effect.rotationAngleUserInDegrees = angle;
            return effect;
        }
        return null;
    }

    public void reset() {
        effect.reset();
    }

    public boolean isDefaultForLayout() {
        return effect.isDefaultForLayout();
    }

    public boolean equals(ImageTransformEffect other) {
        return effect.equals(other);
    }

    /**
     * Remembers the transform the editor's view shows the image with before any change.
     */
    public void saveInitTransformation(SizeF viewSize, SizeF imageSize, Matrix matrix) {
        initEffect = ImageTransformEffect.wrap(effect.getLayoutType(), viewSize, matrix);
    }

    /**
     * The transform to store for the segment: for a custom layout, the view's matrix relative to
     * the initial transform, with this wrapper's rotation; for the other layouts the layout and
     * rotation as they are.
     */
    public ImageTransformEffect getImageChangingEffect(SizeF viewSize, SizeF imageSize, Matrix matrix) {
        if (effect.getLayoutType() != ImageTransformEffect.LayoutType.CUSTOM || initEffect == null) {
            return effect.copy();
        }
        ImageTransformEffect current = ImageTransformEffect.wrap(ImageTransformEffect.LayoutType.CUSTOM, viewSize, matrix, effect);
        ImageTransformEffect relative = current.relativeInit(initEffect);
        relative.applyRotation(effect);
        return relative;
    }
}
