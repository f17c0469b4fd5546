/*
 * Base card for one media file, showing its thumbnail and a selectable state. A load request
 * records the URI and time, registers the onThumbnailLoaded holder and asks ThumbnailsCacheUtils
 * for a bitmap. The holder's filter lets through only results that match the latest URI and time,
 * and passes them to setImageDirectly. Web images skip the cache and go straight to Glide.
 * Selection lays a theme color over the image and reports the new state to a SelectListener.
 * Detaching unregisters the holder and drops the URI and listeners.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.talrivel.video.R;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.utils.Log;
import com.utils.UriUtils;
import com.utils.VideoResolution;
import com.utils.VideoScaleType;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

public abstract class SelectedFileView extends CardView implements ISelectedView, IMediaFileView {

    private static final String TAG = Log.getTag(SelectedFileView.class);

    /**
     * One request size shared by every instance; subclasses change it by overriding
     * getThumbnailSize, which is what load requests read.
     */
    private static final int THUMBNAIL_SIZE = VideoResolution.SD_360p.getSize();

    private AppCompatImageView fileImage;
    private AppCompatImageView fileSelected;
    private Uri imageUri;
    /**
     * Starts at -2, so the first loadThumbnail with any other time passes the change check even if
     * the URI compares equal.
     */
    private long timeUs = -2;
    /**
     * True after a request for time 0 or any call to loadThumbnailExactly; loadThumbnailExactly
     * uses it to skip repeat work.
     */
    private boolean exactTimeThumbnail = false;
    protected boolean isTiled = false;
    /**
     * Read only when isTiled is set, as the height passed to the tiled background.
     */
    private int defaultHeight = 0;
    /**
     * Size of the last bitmap applied, or null after a null or recycled bitmap.
     */
    protected Size bitmapSize = null;

    private boolean isSelected = false;
    private final int selectionColor;
    private SelectListener selectListener;

    public SelectedFileView(Context context) {
        this(context, null);
    }

    public SelectedFileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectedFileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read once from the theme, so a theme change needs a new view to take effect.
        selectionColor = ViewUtils.getThemeColor(context, R.attr.selectedFileMaskColor);
    }

    public int getThumbnailSize() {
        return THUMBNAIL_SIZE;
    }

    public VideoScaleType getVideoScaleType() {
        return VideoScaleType.CENTER_CROP;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        fileImage = findViewById(R.id.file_image);
        fileSelected = findViewById(R.id.file_selected);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        EventsController.unregister(onThumbnailLoaded);
        setOnClickListener(null);
        // Clearing the URI lets a reattached, reused view reload the same URI instead of being
        // skipped by the equality check.
        imageUri = null;
        selectListener = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Acts only on a real change, so repeated calls with the same value leave the color filter
        // untouched; the file_selected view is optional in the layout.
        if (isSelected != selected) {
            isSelected = selected;
            if (fileSelected != null) {
                fileSelected.setSelected(selected);
            }

            if (isSelected) {
                fileImage.setColorFilter(selectionColor);
            } else {
                fileImage.clearColorFilter();
            }
        }
    }

    public void toggleSelected() {
        setSelected(!isSelected);
        // The listener is told after the state flips, so it receives the new value; for example,
        // unselected then toggled reports true.
        Executor.doIfExists(selectListener, listener -> listener.onSelected(this, isSelected));
    }

    /**
     * Boxed so callers get null, not a color, while the view is unselected.
     */
    public Integer getCurrentSelectionColor() {
        return isSelected ? selectionColor : null;
    }

    public ImageView getImageView() {
        return fileImage;
    }

    public void setImageDirectly(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // The size is recorded before drawing, so bitmapSize matches what was last shown in
            // both the tiled and plain paths.
            bitmapSize = new Size(bitmap.getWidth(), bitmap.getHeight());

            if (isTiled) {
                GlideUtils.setBitmapAsTiledBg(fileImage, bitmap, defaultHeight);
            } else {
                fileImage.setImageBitmap(bitmap);
            }
        } else {
            // A null or recycled bitmap blanks the image instead of drawing it.
            clearImage();
            bitmapSize = null;
        }
    }

    public void clearImage() {
        fileImage.setImageDrawable(null);
    }

    public void loadThumbnailFromWeb(Uri imageUri) {
        if (!UriUtils.equals(imageUri, this.imageUri)) {
            this.imageUri = imageUri;
            timeUs = 0;
            fileImage.setImageDrawable(null);
            // timeUs was just set to 0, so this always marks a web image as exact.
            exactTimeThumbnail = timeUs == 0;
            GlideUtils.loadImage(fileImage, imageUri);
        }
    }

    public void loadThumbnail(Uri imageUri) {
        loadThumbnail(imageUri, 0);
    }

    public void loadThumbnail(Uri imageUri, long timeUs) {
        // A reload happens when either the URI or the time differs; for example, same URI at 0
        // then at 5000 loads again.
        if (!UriUtils.equals(imageUri, this.imageUri) || this.timeUs != timeUs) {
            this.imageUri = imageUri;
            this.timeUs = timeUs;
            // The old picture is removed so it is not shown while the new thumbnail is pending.
            fileImage.setImageDrawable(null);
            exactTimeThumbnail = timeUs == 0;

            EventsController.register(onThumbnailLoaded);

            Log.i(TAG, "loadThumbnail: ", imageUri, " - ", timeUs);
            // Differs from loadThumbnailExactly only in passing false as the fourth argument.
            ThumbnailsCacheUtils.loadThumbnail(imageUri, timeUs, getThumbnailSize(), false, getVideoScaleType());
        }
    }

    /**
     * Skipped only when an exact thumbnail is already shown for this URI. this.timeUs is set to
     * the requested time, so the filter below accepts the result of this request.
     */
    public void loadThumbnailExactly(Uri imageUri, long timeUs) {
        // Example: after loadThumbnail(uri, 0) has set the exact flag, loadThumbnailExactly(uri,
        // 5000) is skipped; with another URI it runs, and unlike loadThumbnail it keeps the
        // current image until the result arrives.
        if (!exactTimeThumbnail || !UriUtils.equals(imageUri, this.imageUri)) {
            exactTimeThumbnail = true;
            this.imageUri = imageUri;
            this.timeUs = timeUs;

            EventsController.register(onThumbnailLoaded);
            ThumbnailsCacheUtils.loadThumbnail(imageUri, timeUs, getThumbnailSize(), true, getVideoScaleType());
        }
    }

    public boolean isExactTimeThumbnail() {
        return exactTimeThumbnail;
    }

    /**
     * Registered on each load request and unregistered at detach; the lambda receives the view as
     * self.
     */
    private final IEventHolder onThumbnailLoaded = EventsController.createEvent(
            this,
            ThumbnailsCacheUtils.OnThumbnailLoaded.class,
            (event, self) -> {
                Log.i(TAG, "onThumbnailLoaded: ", event.uri, " - ", event.timeUs);
                self.setImageDirectly(event.getBitmap());
            },
            false
    ).setOnAcceptEvent(
            (event, self) -> event.timeUs == self.timeUs
                    && UriUtils.equals(event.uri, self.imageUri)
    ).resume();

    public void setTiled(boolean tiled) {
        isTiled = tiled;
    }

    public void setDefaultHeight(int h) {
        defaultHeight = h;
    }

    @Override
    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public SelectListener getSelectListener() {
        return selectListener;
    }
}
