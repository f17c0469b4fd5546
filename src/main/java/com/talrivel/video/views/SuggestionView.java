/*
 * Card for one saved suggestion, showing its title and a thumbnail. bind picks the name, or the
 * creation date when the name is empty, then requests the thumbnail through ThumbnailsCacheUtils.
 * The registered event holder applies a result whose URI matches the last request, using the
 * bitmap or else the cached file. getThumbnail exposes whatever drawable is currently shown.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talrivel.video.R;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.utils.ConvertUtils;
import com.utils.UriUtils;
import com.utils.VideoScaleType;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

public class SuggestionView extends SizedFrameLayout implements IThumbnailView {

    /**
     * Fixed request size for suggestion thumbnails, smaller than the 360p size used by the file
     * views.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private AppCompatImageView suggestionImage;
    private AppCompatTextView suggestionTitle;
    private Uri imageUri;


    public SuggestionView(Context context) {
        super(context);
    }

    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        suggestionImage = findViewById(R.id.suggestion_image);
        suggestionTitle = findViewById(R.id.suggestion_title);
    }

    public void bind(Suggestion suggestion) {
        String name = suggestion.getName();
        // Both null and empty names fall back to the locale-formatted creation date.
        if (TextUtils.isEmpty(name)) {
            name = ConvertUtils.getLocaleDate(suggestion.getCreated());
        }

        suggestionTitle.setText(name);

        loadThumbnail(suggestion.getThumbnailUri());
    }

    public void setImage(Bitmap bitmap) {
        // Posted to the UI thread through Executor, since the event callback may call it from
        // wherever the event is delivered.
        Executor.runInUIThread(() -> suggestionImage.setImageBitmap(bitmap));
    }

    public void setImageUri(Uri videoUri) {
        // DiskCacheStrategy.NONE stops Glide from keeping its own disk copy of an already cached
        // thumbnail file.
        Executor.runInUIThread(() -> GlideUtils.loadImage(suggestionImage, videoUri, DiskCacheStrategy.NONE));
    }

    /**
     * The previous image stays until the new one arrives. The same URI does not reload while
     * attached; imageUri is cleared at detach, so a rebind after it loads again.
     */
    public void loadThumbnail(Uri imageUri) {
        if (!UriUtils.equals(imageUri, this.imageUri)) {
            this.imageUri = imageUri;
            // Unlike the file views, the current image is not cleared first.
            EventsController.register(onThumbnailLoaded);
            ThumbnailsCacheUtils.loadThumbnail(imageUri, THUMBNAIL_SIZE, VideoScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventsController.unregister(onThumbnailLoaded);
        imageUri = null;
        super.onDetachedFromWindow();
    }

    private final IEventHolder onThumbnailLoaded = EventsController.createEvent(
            this,
            ThumbnailsCacheUtils.OnThumbnailLoaded.class,
            (event, self) -> {
                Bitmap bitmap = event.getBitmap();
                if (bitmap != null) {
                    self.setImage(bitmap);
                } else {
                    // When the event carries no bitmap, the thumbnail file on disk is loaded by
                    // URI instead.
                    self.setImageUri(Uri.fromFile(event.thumbnailFile));
                }
            },
            false
    ).setOnAcceptEvent((event, self) -> UriUtils.equals(event.uri, self.imageUri)).resume();

    @Override
    public Drawable getThumbnail() {
        // Goes through getIfExists rather than calling getDrawable directly, since suggestionImage
        // is unset until inflation finishes.
        return Executor.getIfExists(suggestionImage, ImageView::getDrawable);
    }
}
