/*
 * Lets the user pick an output aspect ratio for the current workspace and preview it on the
 * project thumbnail. onInit binds the list of format effects, highlights the workspace's current
 * format and sizes the preview container. Tapping an item stores it in selected and reshapes the
 * preview through updateThumbnail. Thumbnail images arrive as OnThumbnailLoaded events, accepted
 * only while their URI matches thumbnailUri; the holder is resumed before each load and paused
 * after the first accepted event. onSuccess returns selected under EXTRA_RESULT with RESULT_OK,
 * while any other exit keeps the RESULT_CANCELED set in onInit.
 */
package com.talrivel.video.activities.format;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.data.models.effects.GroupEffect;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.effects.IItemEffect;
import com.talrivel.video.data.models.effects.VideoFormatEffect;
import com.talrivel.video.data.models.effects.ViewEditEffectsManager;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.talrivel.video.views.actionlayout.ActionLayoutController;
import com.talrivel.video.views.actionlayout.IActionLayoutVisibleHolder;
import com.talrivel.video.views.effects.EffectsListView;
import com.utils.IdUtils;
import com.utils.UriUtils;
import com.utils.VideoAspectRatio;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

public class SetVideoFormatActivity extends BaseActivity implements IActionLayoutVisibleHolder {

    protected Toolbar toolbar;

    protected FrameLayout previewContainer;

    protected ImageView thumbnail;

    protected EffectsListView filtersListView;

    /**
     * Format the user tapped. It stays null until onApplyEffect runs, because updateEffectsView
     * only highlights the current format in the list and does not assign it here.
     */
    @Nullable
    private VideoFormatEffect selected;

    /**
     * URI of the thumbnail last requested. loadThumbnail checks it to skip repeat requests, and
     * the event filter checks it to drop events for other images.
     */
    private Uri thumbnailUri;

    public static void openSetVideoFormat(final Context context) {
        // When context is an Activity, the screen is started for a result with
        // REQUEST_CODE_SET_FORMAT, so the launching activity receives the chosen format in
        // onActivityResult.
        SetVideoFormatActivity_.intent(context).startForResult(IdUtils.REQUEST_CODE_SET_FORMAT);
    }

    private WorkSpace getWorkSpace() {
        return WorkSpaceController.getCurrentWorkSpace();
    }

    private VideoFormatEffect getCurrentVideoFormat() {
        return Executor.getIfExists(getWorkSpace(), WorkSpace::getVideoFormatEffect);
    }

    public void updateEffectsView(@NonNull final GroupEffect mainEffects) {
        // reset, bind and select must run in this order, because select can only highlight an item
        // of the group just bound.
        filtersListView.reset();
        filtersListView.bind(mainEffects);
        filtersListView.select(getCurrentVideoFormat());
    }

    private final EffectsListView.ActionEffectListener actionEffectListener = new EffectsListView.ActionEffectListener() {

        @Override
        public void onApplyEffect(@NonNull final IItemEffect effect) {
            Executor.doIfExists(getWorkSpace(), workSpace -> {
                // The cast needs every item in the bound group to carry a VideoFormatEffect; any
                // other type throws ClassCastException.
                selected = (VideoFormatEffect) effect.getEffect();
                updateThumbnail(selected.getAspectRatio());
            });
        }

        @Override
        public void onOpenGroup(@NonNull final IGroupEffect mainGroup) {
        }
    };

    private final IEventHolder onThumbnailLoaded = EventsController.
            onReceiveEvent(this, ThumbnailsCacheUtils.OnThumbnailLoaded.class, (event, view) -> {
                // Here view is this activity. A decoded bitmap is shown directly; otherwise the
                // cached file is loaded by URI. Either way the holder is then paused, so later
                // events are ignored until the next loadThumbnail.
                final Bitmap bitmap = event.getBitmap();
                if (bitmap != null) {
                    view.setImage(bitmap);
                } else {
                    view.setImageUri(Uri.fromFile(event.thumbnailFile));
                }
                view.onThumbnailLoaded();
            }).setOnAcceptEvent((event, view) -> {
                // Only events for the URI most recently passed to loadThumbnail reach the handler
                // above.
                return UriUtils.equals(event.uri, view.thumbnailUri);
            });

    protected void onInit() {
        // Set first, so that closing the screen any way other than onSuccess reports
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(null);

        Executor.doIfExists(getSupportActionBar(), sb -> {
            sb.setDisplayShowTitleEnabled(true);
            sb.setTitle(R.string.set_format_title);
        });

        filtersListView.setActionEffectListener(actionEffectListener);
        updateEffectsView(ViewEditEffectsManager.createVideoFormatEffects());
        // A null ratio makes updateThumbnail use the workspace's own aspect ratio for the first
        // preview.
        updateThumbnail(null);
        ActionLayoutController.alwaysShow(this);
    }

    @Override
    protected void onDestroy() {
        filtersListView.release();
        super.onDestroy();
    }

    public void updateThumbnail(@Nullable final VideoAspectRatio aspectRatio) {
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            Executor.doIfExists(workSpace.getThumbnailUri(), thumbnailUri -> {
                // A null argument is replaced by the workspace ratio, so toDimensionRatio below
                // has a value to work on.
                final VideoAspectRatio videoAspectRatio = Executor.getIfNotExists(aspectRatio,
                        workSpace::getVideoAspectRatio);
                // The ratio is applied only when the container's params are ConstraintLayout
                // params. setLayoutParams is called again so that the changed dimensionRatio
                // triggers a new layout.
                Executor.doIfCast(this.previewContainer.getLayoutParams(), ConstraintLayout.LayoutParams.class,
                        layoutParams -> {
                            layoutParams.dimensionRatio = videoAspectRatio.toDimensionRatio();
                            previewContainer.setLayoutParams(layoutParams);
                        });
                // If the workspace thumbnail URI is the same as last time, loadThumbnail returns
                // at once, so a later pick only reshapes the container.
                loadThumbnail(thumbnailUri, videoAspectRatio);

            });
        });
    }

    private void onThumbnailLoaded() {
        EventsController.pauseEvents(onThumbnailLoaded);
    }

    public void loadThumbnail(@NonNull final Uri uri, @NonNull final VideoAspectRatio mVideoAspectRatio) {
        if (UriUtils.equals(thumbnailUri, uri)) {
            return;
        }
        thumbnailUri = uri;
        // Events are resumed before the request is made, so the matching OnThumbnailLoaded finds
        // the holder active whenever it is posted.
        EventsController.resumeEvents(onThumbnailLoaded);
        ThumbnailsCacheUtils.loadThumbnail(uri, 512, mVideoAspectRatio.toScaleType());
    }

    public void setImage(@NonNull final Bitmap bitmap) {
        // Both image setters are called from the event handler, so the ImageView is only touched
        // on the UI thread.
        Executor.runInUIThread(() -> thumbnail.setImageBitmap(bitmap));
    }

    public void setImageUri(@NonNull final Uri uri) {
        Executor.runInUIThread(() -> {
            // The old drawable is cleared before Glide loads the file. Because of
            // DiskCacheStrategy.NONE, nothing from this load is stored in Glide's disk cache.
            thumbnail.setImageDrawable(null);
            GlideUtils.loadImage(thumbnail, uri, DiskCacheStrategy.NONE);
        });
    }

    @Override
    public void onSuccess(int resultCode) {
        // The result is posted to the UI thread asynchronously. If no item was tapped, the extra
        // carries the null held in selected.
        Executor.runInUIThreadAsync(() -> {
            setResult(Activity.RESULT_OK, (new Intent()).putExtra("EXTRA_RESULT", selected));
            finish();
        });
    }

    @Override
    public void onCancel(int resultCode) {
        finish();
    }

}
