/*
 * The current workspace is read once, in onInit, to fix the slider's range and starting value.
 * After that, selectedDurationMs follows the user's moves and is shown as text. Progress counts
 * steps from minDurationMs, and progressToMs and msToProgress convert between steps and
 * milliseconds. When the workspace has a thumbnail, the preview takes the film's aspect ratio and
 * the thumbnail arrives as an event, matched by URI and shown on the UI thread.
 */
package com.talrivel.video.activities.duration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.activities.previewvideo.result.UserSeekBarChangeListener;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.talrivel.video.views.actionlayout.ActionLayoutController;
import com.talrivel.video.views.actionlayout.IActionLayoutVisibleHolder;
import com.utils.ConvertUtils;
import com.utils.IdUtils;
import com.utils.UriUtils;
import com.utils.VideoAspectRatio;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

/**
 * Screen for choosing the film's duration, in whole seconds between MIN_DURATION_MS and the
 * longest film the workspace allows: no longer than its music (when it has music) and than its
 * media can fill. Confirming returns the duration in ms under "EXTRA_RESULT" with RESULT_OK; any
 * other exit keeps RESULT_CANCELED.
 */
public class SetDurationActivity extends BaseActivity implements IActionLayoutVisibleHolder {

    /**
     * The shortest film offered, unless the workspace allows less.
     */
    public static final long MIN_DURATION_MS = 1000L;
    private static final long STEP_MS = 1000L;

    /**
     * These views are null until SetDurationActivity_ binds them from activity_set_duration, just
     * before it calls onInit.
     */
    protected Toolbar toolbar;

    protected FrameLayout previewContainer;

    protected ImageView thumbnail;

    protected SeekBar durationSeekbar;

    protected TextView durationValue;

    protected TextView durationRange;

    /**
     * onInit sets these so that minDurationMs never exceeds maxDurationMs and selectedDurationMs
     * lies between them; all three are 0 when there is no workspace.
     */
    private long minDurationMs;
    private long maxDurationMs;
    private long selectedDurationMs;

    private Uri thumbnailUri;

    public static void openSetDuration(final Activity activity) {
        // Callers must match request code 3 when reading the result.
        SetDurationActivity_.intent(activity).startForResult(IdUtils.REQUEST_CODE_SET_DURATION);
    }

    private WorkSpace getWorkSpace() {
        return WorkSpaceController.getCurrentWorkSpace();
    }

    /**
     * The music's length caps the film only when there is music; 0 when there is no workspace.
     */
    static long getMaxDurationMs(@Nullable WorkSpace workSpace) {
        if (workSpace == null) {
            return 0L;
        }
        long previewMs = workSpace.getMaxPreviewDurationMs();
        long audioMs = workSpace.getMaxAudioDurationMs();
        // Example: music of 30000 ms and a preview of 45000 ms give 30000; music of 0 gives 45000.
        return audioMs > 0 ? Math.min(audioMs, previewMs) : previewMs;
    }

    /**
     * Step 0 is the minimum, each step adds a second and the last step is the maximum itself.
     */
    private long progressToMs(int progress) {
        // Example with min 1000 and max 10500: progress 9 gives 10000, and progress 10 gives
        // 11000, which is capped to 10500. The product is a long because STEP_MS is one.
        return Math.min(minDurationMs + progress * STEP_MS, maxDurationMs);
    }

    private int msToProgress(long durationMs) {
        // Rounds up, so a part-second at the top gets its own last step: (10500 - 1000 + 999) /
        // 1000 = 10. When max equals min, as with no workspace, the result is 0 and the bar has
        // one position.
        return (int) ((durationMs - minDurationMs + STEP_MS - 1) / STEP_MS);
    }

    /**
     * Accepts only thumbnail events for thumbnailUri. It shows the bitmap when the event carries
     * one and otherwise loads the thumbnail file, then calls pauseEvents on itself; onInit calls
     * resumeEvents just before requesting the load.
     */
    private final IEventHolder onThumbnailLoaded = EventsController.
            onReceiveEvent(this, ThumbnailsCacheUtils.OnThumbnailLoaded.class, (event, view) -> {
                final Bitmap bitmap = event.getBitmap();
                if (bitmap != null) {
                    view.setImage(bitmap);
                } else {
                    view.setImageUri(Uri.fromFile(event.thumbnailFile));
                }
                EventsController.pauseEvents(view.onThumbnailLoaded);
            }).setOnAcceptEvent((event, view) -> UriUtils.equals(event.uri, view.thumbnailUri));

    protected void onInit() {
        setResult(Activity.RESULT_CANCELED);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(null);

        Executor.doIfExists(getSupportActionBar(), sb -> {
            sb.setDisplayShowTitleEnabled(true);
            sb.setTitle(R.string.set_duration_title);
        });

        final WorkSpace workSpace = getWorkSpace();
        maxDurationMs = getMaxDurationMs(workSpace);
        // The minimum drops below one second only when the maximum does; for example, a max of 600
        // ms gives a min of 600 ms.
        minDurationMs = Math.min(MIN_DURATION_MS, maxDurationMs);
        // Takes the workspace's target duration, with maxDurationMs passed as the fallback, and
        // clamps it into [min, max]; a target of 20000 with a max of 15000 gives 15000.
        selectedDurationMs = Math.max(minDurationMs, Math.min(maxDurationMs,
                Executor.getIfExists(workSpace, WorkSpace::getTargetDurationMs, maxDurationMs)));

        durationSeekbar.setMax(msToProgress(maxDurationMs));
        // Because msToProgress rounds up, a 4500 ms target with min 1000 sits at step 4 (5000 ms),
        // while selectedDurationMs stays 4500 until the user moves the bar.
        durationSeekbar.setProgress(msToProgress(selectedDurationMs));
        // The listener is attached after setProgress, so the starting position does not round
        // selectedDurationMs.
        durationSeekbar.setOnSeekBarChangeListener(new UserSeekBarChangeListener() {
            @Override
            public void onUserChanged(int progress) {
                selectedDurationMs = progressToMs(progress);
                ViewUtils.setText(durationValue, ConvertUtils.formatDuration(selectedDurationMs));
            }
        });
        ViewUtils.setText(durationValue, ConvertUtils.formatDuration(selectedDurationMs));
        ViewUtils.setText(durationRange, getString(R.string.set_duration_range,
                ConvertUtils.formatDuration(minDurationMs), ConvertUtils.formatDuration(maxDurationMs)));

        // Runs only when there is both a workspace and a thumbnail URI. The container takes the
        // film's ratio if its params are ConstraintLayout ones. thumbnailUri is set and events are
        // resumed before the load starts, so an immediate result is still matched.
        Executor.doIfExists(workSpace, ws -> Executor.doIfExists(ws.getThumbnailUri(), uri -> {
            final VideoAspectRatio aspectRatio = ws.getVideoAspectRatio();
            Executor.doIfCast(previewContainer.getLayoutParams(), ConstraintLayout.LayoutParams.class, layoutParams -> {
                layoutParams.dimensionRatio = aspectRatio.toDimensionRatio();
                previewContainer.setLayoutParams(layoutParams);
            });
            thumbnailUri = uri;
            EventsController.resumeEvents(onThumbnailLoaded);
            ThumbnailsCacheUtils.loadThumbnail(uri, 512, aspectRatio.toScaleType());
        }));
        ActionLayoutController.alwaysShow(this);
    }

    public void setImage(@NonNull final Bitmap bitmap) {
        Executor.runInUIThread(() -> thumbnail.setImageBitmap(bitmap));
    }

    public void setImageUri(@NonNull final Uri uri) {
        Executor.runInUIThread(() -> {
            // Clears the old image first, so it does not stay on screen while Glide loads the file
            // with its disk cache off.
            thumbnail.setImageDrawable(null);
            GlideUtils.loadImage(thumbnail, uri, DiskCacheStrategy.NONE);
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no thumbnail event reaches the closed screen.
        EventsController.unregister(onThumbnailLoaded);
        super.onDestroy();
    }

    @Override
    public void onSuccess(int resultCode) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT", selectedDurationMs));
        finish();
    }

    @Override
    public void onCancel(int resultCode) {
        finish();
    }
}
