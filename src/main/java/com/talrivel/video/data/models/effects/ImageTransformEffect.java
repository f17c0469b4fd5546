/*
 * Holds an image's placement as a layout mode, a scale, a rotation split into two angles, and a
 * translation stored as a fraction of the view size. The two static wrap methods build an instance
 * from a Matrix through ImageMath, dividing the pixel translation by the layout size.
 * getRealTranslation turns those fractions back into pixels for a given size. relativeInit
 * expresses one transform against a base, apply and copy move state between instances, and the
 * reset methods restore the defaults that isDefault tests. Every field is public and mutable, so
 * holders of the same instance see each other's changes.
 */
package com.talrivel.video.data.models.effects;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.SizeF;

import com.talrivel.video.core.R;
import com.talrivel.video.transformation.ImageMath;
import com.utils.ConvertUtils;
import com.utils.ObjectUtils;
import com.utils.ResourceUtils;
import com.utils.ToStringBuilder;

public class ImageTransformEffect implements IEffect {
	/**
	 * Each constant pairs a name string resource with an icon drawable. Declaration order matters
	 * because nextLayoutType steps through the constants by ordinal.
	 */
	public enum LayoutType {
		FIT  (R.string.layout_effect_type_fit, R.drawable.ic_layout_effect_type_fit),
		FILL (R.string.layout_effect_type_fill, R.drawable.ic_layout_effect_type_fill),
		CUSTOM (R.string.layout_effect_type_custom, R.drawable.ic_layout_effect_type_custom);

		private final int nameResId;
		private final int iconResId;

		LayoutType(int nameId, int iconResId) {
			this.nameResId = nameId;
			this.iconResId = iconResId;
		}

		public String getName() {
			// The name is looked up through ResourceUtils on every call rather than cached.
			return ResourceUtils.getString(nameResId);
		}

		public int getIconResId() {
			return iconResId;
		}
	}

	public static final LayoutType DEFAULT_LAYOUT = LayoutType.FIT;
	public static final float DEFAULT_SCALE = 1.0f;
	public static final float DEFAULT_ROTATION_USER_ANGLE_IN_DEGREES = 0.f;
	public static final float DEFAULT_ROTATION_90_ANGLE_IN_DEGREES = 0.f;
	public static final float DEFAULT_TRANSLATION_X = 0.f;
	public static final float DEFAULT_TRANSLATION_Y = 0.f;

	public LayoutType layoutType = DEFAULT_LAYOUT;
	public float scale = DEFAULT_SCALE;
	public float rotationAngleUserInDegrees = DEFAULT_ROTATION_USER_ANGLE_IN_DEGREES;
	public float rotationAngle90InDegrees = DEFAULT_ROTATION_90_ANGLE_IN_DEGREES;
	/**
	 * The translation rates are fractions of the view size, not pixels. For example,
	 * translationRateX 0.25 on a view 800 wide gives 200 px in getRealTranslation.
	 */
	public float translationRateX = DEFAULT_TRANSLATION_X;
	public float translationRateY = DEFAULT_TRANSLATION_Y;

	public ImageTransformEffect() {}

	public ImageTransformEffect(LayoutType layoutType) {
		this.layoutType = layoutType;
	}

	/**
	 * isDefault also requires the FIT layout, while isDefaultForLayout ignores the layout. Both
	 * use exact float equality, so a scale of 1.0000001 read from a matrix counts as non-default.
	 */
	public boolean isDefault() {
		return layoutType == DEFAULT_LAYOUT && isDefaultForLayout();
	}

	public boolean isDefaultForLayout() {
		return scale == DEFAULT_SCALE &&
				rotationAngleUserInDegrees == DEFAULT_ROTATION_USER_ANGLE_IN_DEGREES &&
				rotationAngle90InDegrees == DEFAULT_ROTATION_90_ANGLE_IN_DEGREES &&
				translationRateX == DEFAULT_TRANSLATION_X &&
				translationRateY == DEFAULT_TRANSLATION_Y;
	}

	public LayoutType nextLayoutType() {
		// Moves to the next constant by ordinal. From CUSTOM the index 3 is past the end, and the
		// first constant, FIT, is passed as the value to use then, so the cycle runs FIT, FILL,
		// CUSTOM, FIT.
		return ConvertUtils.getEnumByInt(LayoutType.class, layoutType.ordinal() + 1, LayoutType.values()[0]);
	}

	public LayoutType getLayoutType() {
		return layoutType;
	}

	public float getScale() {
		return scale;
	}

	public PointF getRealTranslation(SizeF viewSize) {
		return new PointF(translationRateX * viewSize.getWidth(), translationRateY * viewSize.getHeight());
	}

	/**
	 * For example, a user angle of 10 and a quarter-turn angle of 90 give 100 degrees.
	 */
	public float getFullRotationAngleInDegrees() {
		return rotationAngleUserInDegrees + rotationAngle90InDegrees;
	}

	public float getRotationAngleUserInDegrees() {
		return rotationAngleUserInDegrees;
	}

	public float getRotationAngle90InDegrees() {
		return rotationAngle90InDegrees;
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields that equals compares and leaves out
		// rotationAngle90InDegrees. Objects that are equal therefore still get equal hashes.
		return ObjectUtils.getHashCodeInt(layoutType.name(), scale, rotationAngleUserInDegrees, translationRateX, translationRateY);
	}

	@Override
	public String toString() {
		// Prints the combined rotation rather than its two parts.
		return ToStringBuilder.of(ImageTransformEffect.class)
							  .add("layoutType", layoutType)
							  .add("scale", scale)
							  .add("rotation", getFullRotationAngleInDegrees())
							  .add("translationRateX", translationRateX)
							  .add("translationRateY", translationRateY)
							  .toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImageTransformEffect && equals((ImageTransformEffect) obj);
	}

	/**
	 * Java picks this overload at compile time when the argument's static type is
	 * ImageTransformEffect. The float comparison is exact, so -0.0f equals 0.0f and NaN never
	 * equals anything.
	 */
	public boolean equals(ImageTransformEffect other) {
		return other != null && other.layoutType == layoutType &&
				other.scale == scale &&
				other.rotationAngleUserInDegrees == rotationAngleUserInDegrees &&
				other.rotationAngle90InDegrees == rotationAngle90InDegrees &&
				other.translationRateX == translationRateX &&
				other.translationRateY == translationRateY;
	}

	/**
	 * Keeps this instance's layout type. Scale becomes a ratio, while the angles and rates become
	 * differences. For example, scale 2 against a base of 0.5 gives 4, and rate 0.3 minus 0.1
	 * gives 0.2. A base scale of zero or below yields 1. base must not be null.
	 */
	public ImageTransformEffect relativeInit(ImageTransformEffect base) {
		ImageTransformEffect res = new ImageTransformEffect(layoutType);
		res.scale = base.scale > 0.f ? scale / base.scale : 1.f;
		res.rotationAngleUserInDegrees = getRotationAngleUserInDegrees() - base.getRotationAngleUserInDegrees();
		res.rotationAngle90InDegrees = getRotationAngle90InDegrees() - base.getRotationAngle90InDegrees();
		res.translationRateX = translationRateX - base.translationRateX;
		res.translationRateY = translationRateY - base.translationRateY;

		return res;
	}

	/**
	 * Copies only the two rotation angles and leaves layout, scale and translation untouched.
	 */
	public void applyRotation(ImageTransformEffect tf) {
		rotationAngleUserInDegrees = tf.rotationAngleUserInDegrees;
		rotationAngle90InDegrees = tf.rotationAngle90InDegrees;
	}

	public void apply(ImageTransformEffect tf) {
		layoutType = tf.layoutType;
		scale = tf.scale;
		translationRateX = tf.translationRateX;
		translationRateY = tf.translationRateY;

		applyRotation(tf);
	}

	/**
	 * All six fields are primitives or an enum, so the copy shares no mutable state with this
	 * instance.
	 */
	public ImageTransformEffect copy() {
		ImageTransformEffect copy = new ImageTransformEffect();
		copy.apply(this);
		return copy;
	}

	public void resetRotation() {
		rotationAngle90InDegrees = DEFAULT_ROTATION_90_ANGLE_IN_DEGREES;
		rotationAngleUserInDegrees = DEFAULT_ROTATION_USER_ANGLE_IN_DEGREES;
	}

	public void resetScaleAndTranslation() {
		scale = DEFAULT_SCALE;
		translationRateX = DEFAULT_TRANSLATION_X;
		translationRateY = DEFAULT_TRANSLATION_Y;
	}

	/**
	 * Resets only the numeric fields and keeps layoutType.
	 */
	public void reset() {
		resetScaleAndTranslation();
		resetRotation();
	}

	/**
	 * Scale and translation come from the matrix, but both angles are taken from resEffect instead
	 * of being read from the matrix. A width or height of zero or below gives a rate of 0 instead
	 * of dividing by it. For example, a translation of 120 on width 480 gives 0.25.
	 */
	public static ImageTransformEffect wrap(final LayoutType layoutType, final SizeF layoutSize, final Matrix matrix, ImageTransformEffect resEffect) {
		final ImageTransformEffect res = new ImageTransformEffect();
		res.layoutType = layoutType;

		res.scale = ImageMath.getScale(matrix);

		res.rotationAngleUserInDegrees = resEffect.getRotationAngleUserInDegrees();
		res.rotationAngle90InDegrees = resEffect.getRotationAngle90InDegrees();

		final PointF translation = ImageMath.getTranslation(matrix);
		res.translationRateX = layoutSize.getWidth() > 0 ? translation.x / layoutSize.getWidth() : 0.f;
		res.translationRateY = layoutSize.getHeight() > 0 ? translation.y / layoutSize.getHeight() : 0.f;
		return res;
	}

	public static ImageTransformEffect wrap(LayoutType layoutType, SizeF layoutSize, Matrix matrix) {
		final ImageTransformEffect res = new ImageTransformEffect();
		res.layoutType = layoutType;

		res.scale = ImageMath.getScale(matrix);

		// ImageMath splits the normalized matrix angle into two parts: one is stored as the user
		// angle and the other as rotationAngle90InDegrees. getFullRotationAngleInDegrees sums
		// them.
		final double normalizeRotationAngle = ImageMath.normalizeAngle(ImageMath.getRotationAngleInDegrees(matrix));
		res.rotationAngleUserInDegrees = ImageMath.angleOf45Range(normalizeRotationAngle);
		res.rotationAngle90InDegrees = ImageMath.getQuadsAngleOf45Range(normalizeRotationAngle);

		final PointF translation = ImageMath.getTranslation(matrix);
		res.translationRateX = layoutSize.getWidth() > 0 ? translation.x / layoutSize.getWidth() : 0.f;
		res.translationRateY = layoutSize.getHeight() > 0 ? translation.y / layoutSize.getHeight() : 0.f;
		return res;
	}
}
