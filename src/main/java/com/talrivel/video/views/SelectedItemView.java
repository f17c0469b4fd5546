/*
 * Compact selected-item cell that shows the thumbnail of a bound SelectedMediaFileItem. bind sends
 * a local MediaFile through the thumbnail cache, with a registered event holder taking the result,
 * and sends any other file to Glide as a web image. A result is applied only if its URI matches
 * the one last requested. The holder uses the decoded bitmap when present and otherwise loads the
 * cached thumbnail file. Detaching unregisters the holder and forgets the URI.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talrivel.video.R;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.utils.UriUtils;
import com.utils.VideoResolution;
import com.utils.VideoScaleType;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

public class SelectedItemView extends RelativeLayout implements ISelectedView, IMediaFileView {

    public static final int THUMBNAIL_SIZE = VideoResolution.SD_360p.getSize();

    private ImageView fileImage;
    private Uri imageUri;
    private SelectedMediaFileItem selectedMediaFileItem;
    private SelectListener selectListener;

    public SelectedItemView(Context context) {
        super(context);
    }

    public SelectedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SelectedItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        fileImage = findViewById(R.id.file_image);
    }

    @Override
    public SelectedMediaFileItem getSelectedMediaFileItem() {
        return selectedMediaFileItem;
    }

    @Override
    public void bind(SelectedMediaFileItem selectedMediaFileItem) {
        this.selectedMediaFileItem = selectedMediaFileItem;

        // Only MediaFile instances are treated as local files; every other media file type is
        // loaded as a web image.
        if (selectedMediaFileItem.getMediaFile() instanceof MediaFile) {
            loadThumbnail(selectedMediaFileItem.getMediaFile().getUri());
        } else {
            loadThumbnailFromWeb(selectedMediaFileItem.getMediaFile().getUri());
        }
    }

    @Override
    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public SelectListener getSelectListener() {
        return selectListener;
    }

    public void setImage(Bitmap bitmap) {
        // Posted to the UI thread through Executor, so the event callback can call it from
        // wherever the event is delivered.
        Executor.runInUIThread(() -> fileImage.setImageBitmap(bitmap));
    }

    public void setImageUri(Uri videoUri) {
        // DiskCacheStrategy.NONE keeps Glide from storing another disk copy of a file that is
        // already a cached thumbnail.
        Executor.runInUIThread(() -> GlideUtils.loadImage(fileImage, videoUri, DiskCacheStrategy.NONE));
    }

    public void loadThumbnailFromWeb(Uri imageUri) {
        // The same URI is not reloaded while attached; the image is cleared before a new load
        // starts.
        if (!UriUtils.equals(imageUri, this.imageUri)) {
            this.imageUri = imageUri;
            fileImage.setImageDrawable(null);
            GlideUtils.loadImage(fileImage, imageUri);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventsController.unregister(onThumbnailLoaded);
        // Forgetting the URI makes a rebind after reattach load again instead of being skipped.
        imageUri = null;
        super.onDetachedFromWindow();
    }

    public void loadThumbnail(Uri imageUri) {
        if (!UriUtils.equals(imageUri, this.imageUri)) {
            this.imageUri = imageUri;
            fileImage.setImageDrawable(null);
            EventsController.register(onThumbnailLoaded);
            // This request carries no time, and the accept filter below matches on URI alone.
            ThumbnailsCacheUtils.loadThumbnail(imageUri, THUMBNAIL_SIZE, VideoScaleType.CENTER_CROP);
        }
    }

    private final IEventHolder onThumbnailLoaded = EventsController.createEvent(
            this,
            ThumbnailsCacheUtils.OnThumbnailLoaded.class,
            (event, self) -> {
                Bitmap bitmap = event.getBitmap();
                if (bitmap != null) {
                    self.setImage(bitmap);
                } else {
                    // With no bitmap in the event, the thumbnail file written by the cache is
                    // loaded by URI instead.
                    self.setImageUri(Uri.fromFile(event.thumbnailFile));
                }
            },
            false
    ).setOnAcceptEvent((event, self) -> UriUtils.equals(event.uri, self.imageUri)).resume();
}
