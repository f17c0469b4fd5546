/*
 * Lets the user pick an output resolution for the current workspace. The screen shows the
 * estimated output file size and plays an arrow when the choice goes up or down. onInit binds the
 * quality list, records and highlights the current quality, hides the arrow view whenever its
 * animation ends or is cancelled, and draws the first preview. Each pick plays the arrow comparing
 * the old and new resolution, stores the new choice in selected and recomputes the size estimate.
 * The size counts from the last estimate to the new one. Thumbnail images arrive as
 * OnThumbnailLoaded events filtered by thumbnailUri, and onSuccess returns selected with
 * RESULT_OK.
 */
package com.talrivel.video.activities.format;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.data.models.effects.GroupEffect;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.effects.IItemEffect;
import com.talrivel.video.data.models.effects.VideoQualityEffect;
import com.talrivel.video.data.models.effects.ViewEditEffectsManager;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.transcoder.Transcoder;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.talrivel.video.views.actionlayout.ActionLayoutController;
import com.talrivel.video.views.actionlayout.IActionLayoutVisibleHolder;
import com.talrivel.video.views.effects.EffectsListView;
import com.utils.IdUtils;
import com.utils.UriUtils;
import com.utils.VideoAspectRatio;
import com.utils.VideoResolution;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

public class SetVideoQualityActivity extends BaseActivity implements IActionLayoutVisibleHolder {

    /**
     * Length in milliseconds of the file-size count-up, passed to ValueAnimator.setDuration.
     */
    private static final long ANI_TEXT_DURATION = 1300L;

    protected Toolbar toolbar;

    protected FrameLayout previewContainer;

    protected ImageView thumbnail;

    protected TextView fileSize;

    protected LottieAnimationView aniView;

    protected EffectsListView filtersListView;

    /**
     * Starts as the workspace's current quality, set in updateEffectsView, so the first pick has a
     * previous resolution to compare against.
     */
    private VideoQualityEffect selected;

    private Uri thumbnailUri;

    /**
     * Kept so that a new estimate can cancel a count-up that is still running.
     */
    private ValueAnimator fileSizeAnimator;

    /**
     * Last estimate shown, in bytes as given to formatShortFileSize. A value of 0 means nothing
     * has been shown yet, and animateFileSize then sets the text without animating.
     */
    private long estimatedFileSize;

    public static void openSetVideoQuality(final Context context) {
        SetVideoQualityActivity_.intent(context).startForResult(IdUtils.REQUEST_CODE_SET_QUALITY);
    }

    private WorkSpace getWorkSpace() {
        return WorkSpaceController.getCurrentWorkSpace();
    }

    private VideoQualityEffect getCurrentQuality() {
        return Executor.getIfExists(getWorkSpace(), WorkSpace::getVideoQualityEffect);
    }

    public void updateEffectsView(@NonNull final GroupEffect mainEffects) {
        filtersListView.reset();
        filtersListView.bind(mainEffects);
        selected = getCurrentQuality();
        filtersListView.select(selected);
    }

    private final EffectsListView.ActionEffectListener actionEffectListener = new EffectsListView.ActionEffectListener() {

        @Override
        public void onApplyEffect(@NonNull final IItemEffect effect) {
            Executor.doIfExists(getWorkSpace(), workSpace -> {
                // The comparison has to run before selected is overwritten below, because the old
                // value is read here as the previous resolution.
                showAnimation(selected != null ? selected.getVideoResolution() : null,
                        ((VideoQualityEffect) effect.getEffect()).getVideoResolution());
                selected = (VideoQualityEffect) effect.getEffect();
                // The chosen resolution only changes the file-size estimate. The preview shape
                // still follows the workspace aspect ratio.
                updateThumbnail(selected.getVideoResolution());
            });
        }

        @Override
        public void onOpenGroup(@NonNull final IGroupEffect mainGroup) {
        }
    };

    private final IEventHolder onThumbnailLoaded = EventsController.
            onReceiveEvent(this, ThumbnailsCacheUtils.OnThumbnailLoaded.class, (event, view) -> {
                final Bitmap bitmap = event.getBitmap();
                if (bitmap != null) {
                    view.setImage(bitmap);
                } else {
                    view.setImageUri(Uri.fromFile(event.thumbnailFile));
                }
                view.onThumbnailLoaded();
            }).setOnAcceptEvent((event, view) -> {
                return UriUtils.equals(event.uri, view.thumbnailUri);
            });

    protected void onInit() {
        setResult(Activity.RESULT_CANCELED);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(null);

        Executor.doIfExists(getSupportActionBar(), sb -> {
            sb.setDisplayShowTitleEnabled(true);
            sb.setTitle(R.string.set_quality_title);
        });

        filtersListView.setActionEffectListener(actionEffectListener);
        updateEffectsView(ViewEditEffectsManager.createVideoQualityEffects());
        // Hiding on both end and cancel means the arrow disappears after each play, and also when
        // showAnimation cancels it for a new pick.
        aniView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewUtils.setVisible(aniView, false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                ViewUtils.setVisible(aniView, false);
            }
        });
        updateThumbnail(null);
        ActionLayoutController.alwaysShow(this);
    }

    @Override
    protected void onDestroy() {
        filtersListView.release();
        super.onDestroy();
    }

    /**
     * A null resolution, as passed from onInit, means the workspace's current quality is used for
     * the estimate.
     */
    public void updateThumbnail(@Nullable final VideoResolution videoResolution) {
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            Executor.doIfExists(workSpace.getThumbnailUri(), thumbnailUri -> {
                // The duration is cut to whole seconds by integer division before the estimate is
                // computed; for example, 2500 ms becomes 2 s.
                animateFileSize(Transcoder.getEstimatedFileSize(
                        videoResolution == null ? workSpace.getVideoQualityEffect().getVideoResolution()
                                : videoResolution,
                        workSpace.getVideoAspectRatio(), workSpace.getTargetDurationMs() / 1000L));
                final VideoAspectRatio videoAspectRatio = workSpace.getVideoAspectRatio();
                // The ratio is applied only when the container's params are ConstraintLayout
                // params. Setting them again requests a new layout with that ratio.
                Executor.doIfCast(this.previewContainer.getLayoutParams(), ConstraintLayout.LayoutParams.class,
                        layoutParams -> {
                            layoutParams.dimensionRatio = videoAspectRatio.toDimensionRatio();
                            previewContainer.setLayoutParams(layoutParams);
                        });
                // An unchanged thumbnail URI makes this return at once, so picking another quality
                // does not reload the image.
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
        // Resumed before the request so the matching event finds the holder active. The handler
        // pauses it again after one accepted event.
        EventsController.resumeEvents(onThumbnailLoaded);
        ThumbnailsCacheUtils.loadThumbnail(uri, 512, mVideoAspectRatio.toScaleType());
    }

    public void setImage(@NonNull final Bitmap bitmap) {
        Executor.runInUIThread(() -> thumbnail.setImageBitmap(bitmap));
    }

    public void setImageUri(@NonNull final Uri uri) {
        Executor.runInUIThread(() -> {
            // The old image is cleared first. Glide then loads the file with
            // DiskCacheStrategy.NONE, so nothing is stored in its disk cache.
            thumbnail.setImageDrawable(null);
            GlideUtils.loadImage(thumbnail, uri, DiskCacheStrategy.NONE);
        });
    }

    @Override
    public void onSuccess(int resultCode) {
        // Posted asynchronously to the UI thread. When nothing was tapped, selected still holds
        // the current quality taken in updateEffectsView.
        Executor.runInUIThreadAsync(() -> {
            setResult(Activity.RESULT_OK, (new Intent()).putExtra("EXTRA_RESULT", selected));
            finish();
        });
    }

    @Override
    public void onCancel(int resultCode) {
        finish();
    }

    protected void showAnimation(@Nullable final VideoResolution previous,
                                 @Nullable final VideoResolution current) {
        // Without a new resolution nothing is shown. A missing previous resolution counts as
        // growth and maps to direction 1.
        if (current == null) {
            return;
        }
        // Integer.compare returns -1, 0 or 1. With a previous size of 720 and a current size of
        // 1080 it returns 1, which plays arrow_up; equal sizes give 0.
        showAnimation(previous != null ? Integer.compare(current.getSize(), previous.getSize()) : 1);
    }

    // Arrow up when the resolution grows, arrow down when it drops
    protected void showAnimation(final int direction) {
        // A running arrow is cancelled even when direction turns out to be 0, and the cancel
        // listener then hides the view.
        if (aniView.isAnimating()) {
            aniView.cancelAnimation();
        }
        switch (direction) {
            case -1:
                aniView.setAnimation(R.raw.arrow_down);
                break;
            case 1:
                aniView.setAnimation(R.raw.arrow_up);
                break;
            // Direction 0 returns before the view is made visible, so equal resolutions leave the
            // arrow hidden.
            default:
                return;
        }
        ViewUtils.setVisible(aniView, true);
        aniView.playAnimation();
    }

    protected void animateFileSize(final long size) {
        final long previous = estimatedFileSize;
        // The first estimate (previous is 0) and an unchanged estimate are written straight into
        // the text without animating.
        if (previous == 0L || previous == size) {
            estimatedFileSize = size;
            ViewUtils.setText(fileSize, Formatter.formatShortFileSize(getApplicationContext(), size));
            return;
        }
        estimatedFileSize = size;
        // A count-up still in progress is cancelled. The new one starts from the stored previous
        // estimate, not from the number currently on screen.
        if (fileSizeAnimator != null) {
            fileSizeAnimator.cancel();
        }
        fileSizeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fileSizeAnimator.setDuration(ANI_TEXT_DURATION);
        fileSizeAnimator.setInterpolator(new DecelerateInterpolator());
        fileSizeAnimator.addUpdateListener(animation -> {
            // Linear blend from previous to size by the decelerated fraction. For example,
            // previous 10,000,000 and size 20,000,000 at fraction 0.5 give 15,000,000. Because the
            // difference is a long, a smaller estimate counts down.
            final long animSize = previous + (long) ((size - previous)
                    * ((float) animation.getAnimatedValue()));
            Executor.runInUIThread(fileSize, view -> ViewUtils.setText(view,
                    Formatter.formatShortFileSize(getApplicationContext(), animSize)));
        });
        fileSizeAnimator.start();
    }

}
