/*
 * Wraps Glide loads through the generated GlideApp API, always against the application context, so
 * requests follow the application lifecycle rather than a screen's. Overloads differ in source
 * (Uri or resource id), scaling, disk caching and where the result goes: straight into an
 * ImageView, into a callback, or into a Glide Target. Overloads without a strategy argument use
 * the shared AUTOMATIC default, except loadIcon(ImageView, Uri), which sets none, and the public
 * sized Target load, which uses NONE. Bitmap results can be scaled and tiled horizontally as a
 * view background.
 */
package com.talrivel.video.utils;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.talrivel.video.GlideApp;
import com.talrivel.video.GlideRequest;
import com.utils.PackageUtils;
import com.utils.VideoScaleType;
import com.utils.runnable.ObjRunnable;

public class GlideUtils {

    /**
     * Applied by overloads that take no strategy argument; nothing in this class reassigns it.
     */
    private static DiskCacheStrategy defaultCacheStrategy = DiskCacheStrategy.AUTOMATIC;

    /**
     * An errorIconResID of 0 means no error drawable is set, since 0 is not a valid resource id.
     * centerInside shrinks the image to fit without cropping and dontAnimate drops the default
     * fade.
     */
    public static void loadIcon(final ImageView view, Uri icon, int errorIconResID) {
        GlideRequest<Drawable> request = GlideApp.with(PackageUtils.getAppContext()).load(icon);
        if (errorIconResID != 0) {
            request = request.error(errorIconResID);
        }
        request.dontAnimate().centerInside().diskCacheStrategy(defaultCacheStrategy).into(view);
    }

    /**
     * Sets no disk cache strategy, so Glide's own default applies instead of the shared field.
     */
    public static void loadIcon(final ImageView view, Uri icon) {
        GlideApp.with(PackageUtils.getAppContext())
                .load(icon).dontAnimate().centerInside().into(view);
    }

    public static void loadIcon(final ImageView view, int resId) {
        loadIcon(view, resId, defaultCacheStrategy);
    }

    public static void loadIcon(final ImageView view, int resId, DiskCacheStrategy diskCacheStrategy) {
        GlideApp.with(PackageUtils.getAppContext())
                .load(resId).dontAnimate().centerInside().diskCacheStrategy(diskCacheStrategy).into(view);
    }

    public static void loadImage(final ImageView imageView, Uri uri) {
        loadImage(imageView, uri, defaultCacheStrategy);
    }

    public static void loadImage(final ImageView imageView, Uri uri, DiskCacheStrategy diskCacheStrategy) {
        GlideApp.with(PackageUtils.getAppContext())
                .load(uri)
                .diskCacheStrategy(diskCacheStrategy)
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .into(imageView);
    }

    /**
     * The bitmap is decoded into a SimpleTarget and set on the view by hand, so the crossfade
     * passed in as transition is not applied. onFinish runs only on success, because load failure
     * is not overridden.
     */
    public static void loadImage(final ImageView imageView, Uri uri, DiskCacheStrategy diskCacheStrategy, Runnable onFinish) {
        GlideApp.with(PackageUtils.getAppContext())
                .asBitmap()
                .load(uri)
                .diskCacheStrategy(diskCacheStrategy)
                .transition(BitmapTransitionOptions.withCrossFade(100))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        imageView.setImageBitmap(resource);
                        onFinish.run();
                    }
                });
    }

    /**
     * No view involved; the decoded bitmap goes straight to onFinish, again only on success.
     */
    public static void loadImage(Uri uri, DiskCacheStrategy diskCacheStrategy, ObjRunnable<Bitmap> onFinish) {
        GlideApp.with(PackageUtils.getAppContext())
                .asBitmap()
                .load(uri)
                .diskCacheStrategy(diskCacheStrategy)
                .transition(BitmapTransitionOptions.withCrossFade(100))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        onFinish.run(resource);
                    }
                });
    }

    /**
     * Passes height 0 on to setBitmapAsTiledBg, so scaling happens only if the view already has a
     * measured height.
     */
    public static void loadImageTiledX(final ImageView imageView, Uri uri, DiskCacheStrategy diskCacheStrategy) {
        GlideApp.with(PackageUtils.getAppContext())
                .asBitmap()
                .load(uri)
                .diskCacheStrategy(diskCacheStrategy)
                .transition(BitmapTransitionOptions.withCrossFade(100))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        setBitmapAsTiledBg(imageView, resource);
                    }
                });
    }

    public static void setBitmapAsTiledBg(ImageView imageView, Bitmap bitmap) {
        setBitmapAsTiledBg(imageView, bitmap, 0);
    }

    /**
     * height is used only while the view is unmeasured. Scaling keeps the aspect ratio: view
     * height 200 and a 50x100 bitmap give scale 2.0 and a 100x200 bitmap. If both heights are 0,
     * the bitmap is used unscaled. Only the X axis gets a tile mode, so the image repeats sideways
     * but not down.
     */
    public static void setBitmapAsTiledBg(ImageView imageView, Bitmap bitmap, int height) {
        int newHeight = imageView.getHeight() > 0 ? imageView.getHeight() : height;
        if (bitmap.getHeight() > 0 && newHeight > 0) {
            float scale = newHeight * 1f / bitmap.getHeight();
            bitmap = ImageUtils.getScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), VideoScaleType.CENTER_CROP);
        }
        final BitmapDrawable drawable = new BitmapDrawable(imageView.getResources(), bitmap);
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        imageView.setBackground(drawable);
    }

    /**
     * Receives the drawable loaded by the maxDimension overload below.
     */
    public interface IResourceCallback {
        void onReady(Drawable drawable);
    }

    /**
     * maxDimension and requestedHeight become the override width and height, so the drawable is
     * centre-cropped to exactly that size. Uses the shared default cache strategy.
     */
    public static void loadImage(Uri uri, int maxDimension, int requestedHeight, final IResourceCallback resourceCallback) {
        loadImage(uri, maxDimension, requestedHeight, new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                resourceCallback.onReady(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        }, defaultCacheStrategy);
    }

    /**
     * DiskCacheStrategy.NONE skips the disk cache for this load; Glide's memory cache is not
     * affected by it.
     */
    public static void loadImage(Uri uri, int width, int height, Target<Drawable> target) {
        loadImage(uri, width, height, target, DiskCacheStrategy.NONE);
    }

    /**
     * Shared by both sized overloads: centre-crops to width by height and delivers to the given
     * target.
     */
    private static void loadImage(Uri uri, int width, int height, Target<Drawable> target, DiskCacheStrategy strategy) {
        GlideApp.with(PackageUtils.getAppContext())
                .load(uri)
                .centerCrop()
                .diskCacheStrategy(strategy)
                .override(width, height)
                .into(target);
    }
}
