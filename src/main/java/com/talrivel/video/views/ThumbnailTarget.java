/*
 * Glide target that shows a loaded bitmap in an image view and saves it as a cached thumbnail
 * file. Placeholders and error drawables go straight to the view. A ready bitmap is posted to the
 * UI thread for display. The same bitmap is then written in the background to the file
 * ThumbnailsCacheUtils names for this URI and size. Lifecycle and request hooks are no-ops.
 */
package com.talrivel.video.views;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.talrivel.video.utils.ImageUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.utils.FileUtils;
import com.utils.Log;
import com.utils.VideoScaleType;
import com.utils.executor.Executor;

import java.io.File;
import java.lang.ref.WeakReference;

class ThumbnailTarget implements Target<Bitmap> {
    private static final String TAG = "ThumbnailTarget";

    /**
     * Held weakly so a pending load does not keep a discarded view alive; each callback skips the
     * view if it has been collected.
     */
    private final WeakReference<ImageView> imageViewRef;
    private final Uri imageUri;
    private final int thumbnailSize;

    /**
     * The view reference is taken once here; the target is meant for a single URI and view.
     */
    ThumbnailTarget(Uri imageUri, ImageView imageView, int thumbnailSize) {
        this.imageUri = imageUri;
        this.imageViewRef = new WeakReference<>(imageView);
        this.thumbnailSize = thumbnailSize;
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        Executor.doIfExists(imageViewRef.get(), imageView -> imageView.setImageDrawable(placeholder));
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        Executor.doIfExists(imageViewRef.get(), imageView -> imageView.setImageDrawable(errorDrawable));
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // Display is posted to the UI thread and checks the weak reference again when it runs.
        Executor.runInUIThread(() -> {
            Executor.doIfExists(imageViewRef.get(), imageView -> {
                Log.i(TAG, "Load thumbnail: ", imageUri);
                imageView.setImageBitmap(resource);
            });
        });

        Executor.runInBackground(() -> {
            Log.i(TAG, "Save thumbnail: ", imageUri);
            // The file is always resolved with CENTER_CROP, so it lands where center-crop lookups
            // for this URI and size look.
            File thumbnailFile = ThumbnailsCacheUtils.getThumbnailFile(imageUri, thumbnailSize, VideoScaleType.CENTER_CROP);
            // An existing file is kept, so repeated loads of the same URI write it only once.
            if (!FileUtils.isFileExists(thumbnailFile)) {
                ImageUtils.safeWriteBitmapToFile(resource, thumbnailFile);
            }
        });
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        Executor.doIfExists(imageViewRef.get(), imageView -> imageView.setImageDrawable(placeholder));
    }

    @Override
    public void setRequest(Request request) {

    }

    @Override
    public Request getRequest() {
        return null;
    }
}
