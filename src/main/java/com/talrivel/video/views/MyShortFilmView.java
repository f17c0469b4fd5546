/*
 * A list item for a saved workspace that shows its name, creation month and date, a draft label
 * and a thumbnail loaded asynchronously through ThumbnailsCacheUtils. loadThumbnail records the
 * requested Uri and registers an event handler. The handler accepts an OnThumbnailLoaded event
 * only when its uri equals imageUri, so a reused view ignores thumbnails meant for another item.
 * onRecycle unregisters the handler and forgets the Uri.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentFrameLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talrivel.video.R;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.recyclerview.IRecyclableObject;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.talrivel.video.utils.TimeUtils;
import com.utils.UriUtils;
import com.utils.VideoScaleType;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

public class MyShortFilmView extends PercentFrameLayout implements IThumbnailView, IRecyclableObject {
    /**
     * The size requested from the thumbnail cache for every load.
     */
    private static final int THUMBNAIL_SIZE = 512;
    private ImageView filmImage;
    private TextView filmTitle;
    private TextView filmCreated;
    private Uri imageUri;
    private TextView labelDraft;

    /**
     * Uses the in-memory bitmap when the event carries one; otherwise it loads the thumbnail file
     * through Glide.
     */
    private final IEventHolder onThumbnailLoaded = EventsController.createEvent(this, ThumbnailsCacheUtils.OnThumbnailLoaded.class, (event, view) -> {
        Bitmap bitmap = event.getBitmap();
        if (bitmap != null) {
            view.setImage(bitmap);
        } else {
            view.setImageUri(Uri.fromFile(event.thumbnailFile));
        }
    }, false)
            .setOnAcceptEvent((event, view) -> UriUtils.equals(event.uri, view.imageUri))
            .resume();

    public MyShortFilmView(Context context) {
        super(context);
    }

    public MyShortFilmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyShortFilmView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children are looked up only after inflation, so bind must not be called before
        // onFinishInflate.
        filmImage = findViewById(R.id.short_film_image);
        filmTitle = findViewById(R.id.short_film_title);
        filmCreated = findViewById(R.id.short_film_created);
        labelDraft = findViewById(R.id.label_draft);
    }

    public void bind(WorkSpace workSpace) {
        filmTitle.setText(workSpace.getName());
        filmCreated.setText(TimeUtils.formatAsMonthDate(workSpace.getTimeCreated()));

        Uri thumbnailUri = workSpace.getThumbnailUri();
        if (thumbnailUri != null) {
            loadThumbnail(thumbnailUri);
        } else {
            // With no thumbnail the image is cleared, so a reused view does not keep the previous
            // item's picture.
            filmImage.setImageDrawable(null);
        }

        ViewUtils.setVisible(labelDraft, workSpace.isDraft());
    }

    @Override
    public void onRecycle() {
        // Stops listening when the item is recycled. imageUri is cleared.
        EventsController.unregister(onThumbnailLoaded);
        // Because the Uri is forgotten, the next loadThumbnail with the same Uri requests it again
        // instead of skipping.
        imageUri = null;
    }

    public void setImage(Bitmap bitmap) {
        // Both setters go through Executor.runInUIThread, so callers such as the event handler
        // need not be on the UI thread.
        Executor.runInUIThread(() -> filmImage.setImageBitmap(bitmap));
    }

    public void setImageUri(Uri thumbnailUri) {
        // DiskCacheStrategy.NONE stops Glide from caching the file on disk, so a thumbnail file
        // that is rewritten is read afresh.
        Executor.runInUIThread(() -> GlideUtils.loadImage(filmImage, thumbnailUri, DiskCacheStrategy.NONE));
    }

    public void loadThumbnail(Uri imageUri) {
        // Repeating the current Uri neither re-registers the handler nor asks the cache again.
        if (!UriUtils.equals(imageUri, this.imageUri)) {
            this.imageUri = imageUri;
            EventsController.register(onThumbnailLoaded);

            ThumbnailsCacheUtils.loadThumbnail(imageUri, THUMBNAIL_SIZE, VideoScaleType.CENTER_CROP);
        }
    }

    @Nullable
    @Override
    public Drawable getThumbnail() {
        // Returns null until filmImage has been found.
        return Executor.getIfExists(filmImage, ImageView::getDrawable);
    }
}
