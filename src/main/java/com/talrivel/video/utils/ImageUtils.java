/*
 * Loads, scales, rotates, composes and saves Android bitmaps, mostly to build image previews and
 * logo overlays. Read tasks are handed to Executor.doSyncTask with IO_READ_LOCK and write tasks
 * with IO_WRITE_LOCK. A preview from a URI takes this path: a bounds-only decode for the size,
 * EXIF orientation turned into RotationInfo, a scale chosen by VideoScaleType, a subsampled
 * RGB_565 decode, a Matrix rotation, then a compressed write whose format follows the file
 * extension. Many created bitmaps pass through checkUsed, which records them in one shared set
 * under that set's own monitor.
 */
package com.talrivel.video.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;

import com.talrivel.video.controllers.media.metadata.VideoMetaDataReader;
import com.talrivel.video.core.R;
import com.utils.FileUtils;
import com.utils.IOUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.ResourceUtils;
import com.utils.UriUtils;
import com.utils.VideoAspectRatio;
import com.utils.VideoScaleType;
import com.utils.WeakHashSet;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable;
import com.utils.runnable.ValueCallable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public class ImageUtils {
	private static final String TAG = Log.getTag(ImageUtils.class);

	/**
	 * Both semaphores are created with four permits each and are kept separate, so read tasks and
	 * write tasks draw on different permit pools.
	 */
	private static final Semaphore IO_READ_LOCK  = new Semaphore(4);
	private static final Semaphore IO_WRITE_LOCK = new Semaphore(4);

	/**
	 * Shared registry filled by checkUsed from any thread; every access is synchronized on the set
	 * itself.
	 */
	private static final WeakHashSet<Bitmap> usedBitmaps = new WeakHashSet<>();

	@NonNull
	public static Bitmap createBitmap(int width, int height) {
		return checkUsed(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	@NonNull
	public static Bitmap getBitmapFromView(View view, boolean square) {
		Bitmap bitmap = checkUsed(Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		if (square) {
			if (bitmap.getWidth() >= bitmap.getHeight()) {
				return checkUsed(Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap
						.getHeight()));
			} else {
				return checkUsed(Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap
						.getWidth()));
			}
		} else {
			return bitmap;
		}
	}

	private static final String PREVIEW_EXT = ".webp";

	@NonNull
	public static File getPreviewFile(File baseDir, String baseName) {
		return FileUtils.changeFileExt(new File(baseDir, baseName), PREVIEW_EXT);
	}

	/**
	 * If the preview file already exists, the callback gets the file and a null bitmap and nothing
	 * is decoded. Otherwise the callback gets the new bitmap right away, while the file is still
	 * being written in the background. If decoding fails, the callback is not called.
	 */
	public static void createImagePreview(Uri fileUri, File previewFile, int width, int height, VideoScaleType scaleType, VideoMetaDataReader.OnSuccess onSuccess) {
		if (FileUtils.checkFile(previewFile)) {
			if (onSuccess != null) {
				onSuccess.run(previewFile, null);
			}
		} else {
			Bitmap preview = getScaledBitmap(fileUri, width, height, scaleType);
			if (preview != null) {
				writeBitmapToFileAsync(preview, previewFile);
				if (onSuccess != null) {
					onSuccess.run(previewFile, preview);
				}
			}
		}
	}

	/**
	 * Synchronous variant: the write happens on the calling thread and there is no callback.
	 */
	public static void createImagePreview(Uri fileUri, File previewFile, int width, int height, VideoScaleType scaleType) {
		if (!FileUtils.checkFile(previewFile)) {
			Bitmap preview = getScaledBitmap(fileUri, width, height, scaleType);
			if (preview != null) {
				writeBitmapToFile(preview, previewFile);
			}
		}
	}

	public static void safeWriteBitmapToFile(Bitmap bitmap, File file) {
		try {
			writeBitmapToFile(bitmap, file);
		} catch (Throwable e) {
			Log.e(TAG, e);
		}
	}

	@NonNull
	private static Bitmap.CompressFormat getCompressFormat(File file) {
		switch (FileUtils.getExtension(file)) {
			case "png":
				return Bitmap.CompressFormat.PNG;
			case "webp":
				return Bitmap.CompressFormat.WEBP;
			case "jpg":
				return Bitmap.CompressFormat.JPEG;
			case "thumb":
				return Bitmap.CompressFormat.WEBP;
			default:
				Log.w(TAG, "Unknown file format: ", file);
				return Bitmap.CompressFormat.WEBP;
		}
	}

	public static void writeBitmapToFileAsync(@NonNull Bitmap bitmap, File file) {
		// An immutable copy is written, so the caller may modify or recycle the original while the
		// background write runs.
		Bitmap copy = checkUsed(bitmap.copy(bitmap.getConfig(), false));
		Executor.runInBackgroundAsync(() -> writeBitmapToFile(copy, file));
	}

	public static void writeBitmapToFile(Bitmap bitmap, File file) {
		// Quality 70 applies to JPEG and WEBP. On any failure the partial file is deleted, so a
		// later checkFile does not treat a broken file as an existing preview. Errors are logged,
		// not thrown.
		Executor.doSyncTask(IO_WRITE_LOCK, () -> {
			try {
				OutputStream os = new BufferedOutputStream(new FileOutputStream(file), 0x10000);
				try {
					if (bitmap.compress(getCompressFormat(file), 70, os)) {
						os.flush();
					} else {
						throw new IOException("writeBitmapToFile fail");
					}
				} finally {
					IOUtils.close(os);
				}
			} catch (Throwable e) {
				Log.e(TAG, e);
				file.delete();
			}
		});
	}

	@Nullable
	public static Bitmap loadBitmap(Uri uri, BitmapFactory.Options opts) {
		if (UriUtils.isFile(uri)) {
			return loadFromFile(new File(uri.getPath()), opts);
		} else {
			return loadFromUri(uri, opts);
		}
	}

	@Nullable
	public static Bitmap loadFromFile(File file, BitmapFactory.Options opts) {
		try {
			return Executor.doSyncTask(IO_READ_LOCK, () -> {
				if (FileUtils.isFileExists(file)) {
					try (InputStream is = new BufferedInputStream(new FileInputStream(file), 0x10000)) {
						Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
						if (bitmap != null) {
							checkUsed(bitmap);
						}
						return bitmap;
					}
				} else {
					return null;
				}
			});
		} catch (Throwable e) {
			Log.w(TAG, "File not found: ", file);
			return null;
		}
	}

	@Nullable
	public static Bitmap loadFromUri(Uri uri, BitmapFactory.Options opts) {
		try {
			return Executor.doSyncTask(IO_READ_LOCK, () -> {
				try (InputStream fis = new BufferedInputStream(PackageUtils.openStream(uri), 0x10000)) {
					Bitmap bitmap = BitmapFactory.decodeStream(fis, null, opts);
					if (bitmap != null) {
						checkUsed(bitmap);
					}
					return bitmap;
				}
			});
		} catch (Throwable e) {
			Log.w(TAG, "File not found: ", uri);
			return null;
		}
	}

	@Nullable
	private static Bitmap getScaledBitmap(Uri uri, int width, int height, VideoScaleType fit) {
		try {
			Rect srcRect = getImageRect(uri);
			if (srcRect.width() == 0 || srcRect.height() == 0) {
				throw new IllegalArgumentException("Bad image size: " + srcRect);
			}
			Rect dstRect = new Rect(0, 0, width, height);
			ImageUtils.RotationInfo rotate = getRotation(uri);
			// Width and height are swapped for quarter turns, so the scale is measured against the
			// image as it will be shown.
			if (rotate.isRotate_90()) {
				srcRect = rotateRect(srcRect);
			}
			float scale = getScale(srcRect, dstRect, fit);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = Math.round(1.f / scale);
			// RGB_565 halves memory per pixel compared with ARGB_8888 and drops alpha.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = loadFromUri(uri, opts);
			if (bitmap != null) {
				bitmap = getRotatedBitmap(bitmap, rotate);
				return bitmap;
			}
		} catch (Throwable e) {
			Log.e(TAG, Log.format("Get preview for %s fail", uri), e);
		}
		return null;
	}

	@NonNull
	public static Bitmap getRotatedBitmap(Bitmap bitmap, RotationInfo info) {
		if (info.needRotate()) {
			Matrix m = new Matrix();
			setRotation(m, info);
			bitmap = checkUsed(Bitmap.createBitmap(checkUsed(bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false));
		}
		return bitmap;
	}

	@NonNull
	public static Bitmap getScaledBitmap(Bitmap origin, int width, int height, VideoScaleType fit) {
		Rect dstRect = new Rect(0, 0, width, height);
		Rect srcRect = new Rect(0, 0, origin.getWidth(), origin.getHeight());
		if (dstRect.equals(srcRect)) {
			// Same size
			return origin;
		}
		VideoScaleType alpha = fit;
		if (alpha == VideoScaleType.MAX_SIZE) {
			// MAX_SIZE fits along the longer side: width for landscape, height otherwise.
			alpha = srcRect.right > srcRect.bottom ? VideoScaleType.FIT_WIDTH : VideoScaleType.FIT_HEIGHT;
		}
		Rect fix_rect = getSrcRect(srcRect, dstRect, alpha);
		float scale = getScale(fix_rect, dstRect, alpha);
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		Bitmap dst = Bitmap.createBitmap(origin, fix_rect.left, fix_rect.top, fix_rect.width(), fix_rect.height(), m, true);
		return checkUsed(dst);
	}

	@NonNull
	public static Bitmap get565Bitmap(@NonNull Bitmap bitmap, boolean allowEdit) {
		if (bitmap.isMutable() == allowEdit || bitmap.isMutable()) {
			if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
				return bitmap;
			}
		}
		return checkUsed(bitmap.copy(Bitmap.Config.RGB_565, allowEdit));
	}

	@NonNull
	public static Bitmap checkUsed(@NonNull Bitmap bitmap) {
		synchronized (usedBitmaps) {
			usedBitmaps.addIfAbsent(bitmap);
		}
		return bitmap;
	}

	public static void recycle(@NonNull Bitmap bitmap) {
		// Guard keeps a second recycle call harmless.
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@NonNull
	public static Drawable getTiledDrawable(Drawable drawable, int width, int minHeight, boolean needRepeat, boolean tileModeY) {
		// minHeight is passed as the tile height.
		return new BitmapDrawable(ResourceUtils.getResources(), getTiledBitmap(drawableToBitmap(drawable), width, minHeight, needRepeat,
				tileModeY));
	}

	// NOTE: Not recycle source bitmap
	@NonNull
	public static Bitmap getTiledBitmap(Bitmap src, int width, int height, boolean tileX, boolean tileY) {
		// A non-positive width or height makes both sides fall back to the source size.
		if (width <= 0 || height <= 0) {
			width = src.getWidth();
			height = src.getHeight();
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		BitmapDrawable drawable = new BitmapDrawable(ResourceUtils.getResources(), src);
		if (tileX) {
			drawable.setTileModeX(Shader.TileMode.REPEAT);
		}
		if (tileY) {
			drawable.setTileModeY(Shader.TileMode.REPEAT);
		}
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return out;
	}

	private static Rect getImageRect(Uri uri) {
		// inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels.
		return Executor.doSyncTask(IO_READ_LOCK, () -> {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (UriUtils.isFile(uri)) {
				BitmapFactory.decodeFile(uri.getPath(), options);
			} else {
				try (InputStream is = PackageUtils.openStream(uri)) {
					BitmapFactory.decodeStream(is, null, options);
				}
			}
			return new Rect(0, 0, options.outWidth, options.outHeight);
		});
	}

	public static float getScale(final Rect srcRect, final Rect dstRect, VideoScaleType fit) {
		// Ratios of destination to source size. CENTER_CROP and any type not listed use the larger
		// ratio, so the destination is fully covered; e.g. 400x200 to 100x100 gives 0.25 and 0.5,
		// so the result is 0.5.
		float sx = dstRect.width() / (float) srcRect.width();
		float sy = dstRect.height() / (float) srcRect.height();
		switch (fit) {
			case CENTER_CROP:
				return Math.max(sx, sy);
			case FIT_WIDTH:
				return sx;
			case FIT_HEIGHT:
				return sy;
		}
		return Math.max(sx, sy);
	}

	// ---------------------------------------------------------------------------------------------

	private static Rect rotateRect(Rect rect) {
		// Assumes the rect starts at 0,0, so (0,0,w,h) becomes (0,0,h,w).
		return new Rect(rect.top, rect.left, rect.bottom, rect.right);
	}

	@NonNull
	public static Rect getSrcRect(Rect srcRect, Rect dstRect, VideoScaleType fit) {
		float scale = getScale(srcRect, dstRect, fit);
		int src_w = Math.min(srcRect.width(), Math.round(dstRect.width() / scale));
		int src_h = Math.min(srcRect.height(), Math.round(dstRect.height() / scale));
		Rect rect = new Rect();
		rect.left = (srcRect.width() - src_w) / 2;
		rect.right = rect.left + src_w;
		rect.top = (srcRect.height() - src_h) / 2;
		rect.bottom = rect.top + src_h;
		return rect;
	}

	private static void setRotation(Matrix m, RotationInfo info) {
		// Rotation comes before the flip; post-concatenation makes this order matter.
		// Bitmap.createBitmap shifts the transformed bounds back to positive coordinates, so
		// negative scales need no pivot.
		if (info.rotation != 0) {
			m.postRotate(info.rotation);
		}
		if (info.needFlip()) {
			m.postScale(flipToScale(info.flipX), flipToScale(info.flipY));
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable hands back its own bitmap, not a copy. Other drawables are drawn into a
		// new ARGB_8888 bitmap at intrinsic size, and sizes of zero or less (e.g. -1 from color
		// drawables) become 1.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		int width = drawable.getIntrinsicWidth();
		width = width > 0 ? width : 1;
		int height = drawable.getIntrinsicHeight();
		height = height > 0 ? height : 1;

		Bitmap bitmap = ImageUtils.createBitmap(width, height);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Drawable getRoundedCornerDrawable(Drawable src, float corners) {
		RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(ResourceUtils.getResources(), drawableToBitmap(src));
		round.setCornerRadius(corners);
		return round;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap src, float corners) {
		// RoundedBitmapDrawable is not a BitmapDrawable, so drawableToBitmap draws the rounded
		// shape into a new bitmap.
		RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(ResourceUtils.getResources(), src);
		round.setCornerRadius(corners);
		return drawableToBitmap(round);
	}

	public static Drawable overlayDrawable(Drawable bg, Drawable... overlays) {
		// Size comes from the background's bounds, or from its intrinsic size when the bounds are
		// empty. The bounds of the background and of any overlay with empty bounds are changed in
		// place.
		int w = bg.getBounds().isEmpty() ? bg.getIntrinsicWidth() : bg.getBounds().width();
		int h = bg.getBounds().isEmpty() ? bg.getIntrinsicHeight() : bg.getBounds().height();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bg.setBounds(0, 0, w, h);
		bg.draw(canvas);
		for (Drawable overlay : overlays) {
			if (overlay.getBounds().isEmpty()) {
				int w2 = overlay.getIntrinsicWidth();
				int h2 = overlay.getIntrinsicHeight();
				// An overlay with empty bounds is centered at its intrinsic size; e.g. a 40x20
				// overlay on 100x100 gets bounds (30,40,70,60).
				int x = (w - w2) / 2;
				int y = (h - h2) / 2;
				overlay.setBounds(x, y, x + w2, y + h2);
			}
			overlay.draw(canvas);
		}
		return new BitmapDrawable(ResourceUtils.getResources(), bitmap);
	}

	@Nullable
	public static Bitmap overlayLogo(Bitmap image, Drawable logo, Drawable background, VideoAspectRatio aspect, float logoScale) {
		if (logoScale == 0) {
			return null;
		}
		if (image.isRecycled()) {
			return null;
		}
		int image_width = image.getWidth(), image_height = image.getHeight();

		if (image_width == 0 || image_height == 0) {
			return null;
		}

		float image_aspect = image_width / (float) image_height;
		Bitmap out;

		int src_width, src_height;
		Bitmap.Config imageConfig = image.getConfig();
		// getConfig can return null, and copy needs a concrete config.
		if (imageConfig == null) {
			imageConfig = Bitmap.Config.ARGB_8888;
		}

		if (aspect.getAspectRatio() == image_aspect) {
			out = image.copy(imageConfig, true);
			src_width = image_width;
			src_height = image_height;
		} else {
			int clone_width, clone_height;
			switch (aspect) {
				// Example: a 1000x1000 image at 16x9 gives a clone height of round(1000/1.777) =
				// 563, which fits, so the crop is 1000x563 and starts 218 px down. The width is
				// shrunk only when the computed height exceeds the image.
				case ASPECT_RATIO_16x9:
					clone_height = Math.round(image_width / aspect.getAspectRatio());
					if (clone_height > image_height) {
						clone_width = Math.round(image_width * image_height / (float) clone_height);
						clone_height = Math.round(clone_width / aspect.getAspectRatio());
					} else {
						clone_width = image_width;
					}
					break;
				case ASPECT_RATIO_9x16:
					clone_width = Math.round(image_height * aspect.getAspectRatio());
					if (clone_width > image_width) {
						clone_height = Math.round(image_height * image_width / (float) clone_width);
						clone_width = Math.round(clone_height * aspect.getAspectRatio());
					} else {
						clone_height = image_height;
					}
					break;
				case ASPECT_RATIO_1x1:
					clone_height = Math.min(image_width, image_height);
					clone_width = clone_height;
					break;
				default:
					throw new IllegalArgumentException("Unknown aspect ratio: " + aspect.name());
			}
			int sx = (image_width - clone_width) >> 1;
			int sy = (image_height - clone_height) >> 1;
			out = cropBitmapAsMutable(image, sx, sy, clone_width, clone_height, imageConfig);
			src_width = clone_width;
			src_height = clone_height;
		}

		Canvas canvas = new Canvas(out);
		if (background != null) {
			background.setBounds(0, 0, src_width, src_height);
			background.draw(canvas);
		}

		float static_aspect = logo.getIntrinsicWidth() / (float) logo.getIntrinsicHeight();

		int logo_width, logo_height;
		// If the area is at least as wide, relative to its height, as the logo, height is the
		// limiting side. Otherwise width is, so the logo never overflows the area.
		if (src_width / (float) src_height >= static_aspect) {
			logo_height = (int) (src_height * logoScale);
			logo_width = (int) (logo_height * static_aspect);
		} else {
			logo_width = (int) (src_width * logoScale);
			logo_height = (int) (logo_width / static_aspect);
		}

		// save and restore undo the translation after the logo is drawn.
		canvas.save();
		try {
			canvas.translate((src_width - logo_width) >> 1, (src_height - logo_height) >> 1);
			logo.setBounds(0, 0, logo_width, logo_height);
			logo.draw(canvas);
		} finally {
			canvas.restore();
		}
		return checkUsed(out);
	}

	@Nullable
	private static Bitmap cropBitmapAsMutable(Bitmap image, int sx, int sy, int clone_width, int clone_height, @NonNull Bitmap.Config config) {
		return checkUsed(checkUsed(Bitmap.createBitmap(image, sx, sy, clone_width, clone_height)).copy(config, true));
	}

	// ---------------------------------------------------------------------------------------------

	private static int flipToScale(boolean flip) {
		return flip ? -1 : 1;
	}

	private static RotationInfo getRotation(Uri uri) {
		// Maps the EXIF orientation to a rotation plus flips. Missing EXIF, NORMAL or unknown
		// values give the identity. TRANSPOSE becomes 270 plus flipY, and TRANSVERSE becomes 90
		// plus flipY.
		ExifInterface exif = getExif(uri);
		if (exif != null) {
			int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (exifRotation != ExifInterface.ORIENTATION_NORMAL) {
				int rotation = 0;
				boolean flipX = false;
				boolean flipY = false;
				switch (exifRotation) {
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						flipX = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						flipY = true;
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						rotation = 270;
						flipY = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						rotation = 90;
						flipY = true;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
				}
				return new RotationInfo(rotation, flipX, flipY);
			}
		}
		return new RotationInfo(0, false, false);
	}

	public static ExifInterface getExif(Uri uri) {
		// File URIs are read from their path. Other URIs are read from a stream that is closed
		// once the EXIF data has been parsed.
		return Executor.doSyncTask(IO_READ_LOCK, () -> {
			if (UriUtils.isFile(uri)) {
				return new ExifInterface(uri.getPath());
			} else {
				try (InputStream is = PackageUtils.openStream(uri)) {
					return new ExifInterface(is);
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------------

	public static void doWithBitmap(ValueCallable<Bitmap> getter, ObjRunnable<Bitmap> action) {
		// The action is skipped when the getter returns null.
		Bitmap bitmap = getter.call();
		if (bitmap != null) {
			bitmap = checkUsed(bitmap);
			action.run(bitmap);
		}
	}

	public static void setTextAppearance(@NonNull Context context, Paint dst, @StyleRes int css) {
		// Only attributes present in the style change the paint: size 0 and style -1 mean absent.
		// Color uses the ColorStateList default, and the TypedArray is recycled even on failure.
		TypedArray array = context.obtainStyledAttributes(css, R.styleable.TextAppearance);
		try {
			ColorStateList textColor = array.getColorStateList(R.styleable.TextAppearance_android_textColor);
			int textSize = array.getDimensionPixelSize(R.styleable.TextAppearance_android_textSize, 0);
			int textStyle = array.getInt(R.styleable.TextAppearance_android_textStyle, -1);

			if (textColor != null) {
				dst.setColor(textColor.getDefaultColor());
			}
			if (textSize != 0) {
				dst.setTextSize(textSize);
			}
			if (textStyle != -1) {
				dst.setTypeface(Typeface.defaultFromStyle(textStyle));
			}
		} finally {
			array.recycle();
		}
	}

	public static void applyForMatrix(ImageView image, @NonNull Bitmap bitmap) {
		// Aspect ratios are compared by cross-multiplying. A relatively wider bitmap is scaled by
		// height, so the bitmap covers the padded area; e.g. a 200x100 bitmap in a 100x100 view
		// scales by 1 and its width overflows. The pivot is the center of the padded area.
		Matrix matrix = image.getImageMatrix();
		float scale;
		int viewWidth = image.getWidth() - image.getPaddingLeft() - image.getPaddingRight();
		int viewHeight = image.getHeight() - image.getPaddingTop() - image.getPaddingBottom();
		int drawableWidth = bitmap.getWidth();
		int drawableHeight = bitmap.getHeight();
		if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
			scale = (float) viewHeight / (float) drawableHeight;
		} else {
			scale = (float) viewWidth / (float) drawableWidth;
		}
		matrix.setScale(scale, scale, viewWidth / 2.f, viewHeight / 2.f);
		image.setImageMatrix(matrix);
		image.setImageBitmap(bitmap);
	}

	/**
	 * Holds rotation in degrees (0, 90, 180 or 270 from getRotation) and mirror flags. needRotate
	 * is true when any of these is set.
	 */
	public static class RotationInfo {
		int     rotation;
		boolean flipX;
		boolean flipY;

		public RotationInfo(int rotation, boolean flipX, boolean flipY) {
			this.rotation = rotation;
			this.flipX = flipX;
			this.flipY = flipY;
		}

		public boolean isRotate_90() {
			return rotation == 90 || rotation == 270;
		}

		public boolean needFlip() {
			return flipX || flipY;
		}

		public boolean needRotate() {
			return rotation != 0 || flipX || flipY;
		}
	}
}
