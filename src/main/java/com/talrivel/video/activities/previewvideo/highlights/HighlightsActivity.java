/*
 * Shows a video next to a horizontal strip of frame thumbnails and lets the user mark or unmark
 * highlight times with the floating button. Scrolling the strip turns the thumbnail under its
 * horizontal centre into a playback time, seeks the paused player there and updates the button
 * icon. While the video plays, a 100 ms timer moves the strip forward to follow the player
 * position. currentTimeMs, scrolledX and highlightDelta link the scroll, timer and click handlers,
 * and the list is only set up after the player is ready and the media file is loaded.
 */
package com.talrivel.video.activities.previewvideo.highlights;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrivel.video.R;
import com.talrivel.video.activities.previewvideo.BaseVideoPreviewActivity;
import com.talrivel.video.controllers.PlayerController;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.mapping.MediaInfoMapper;
import com.talrivel.video.db.entyties.AddInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.utils.ImageUtils;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.adapters.FrameThumbnailAdapter;
import com.talrivel.video.views.timeline.HighlightsItemDecoration;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.executor.Executor;

import java.util.Timer;
import java.util.TimerTask;

public class HighlightsActivity extends BaseVideoPreviewActivity {
    private static final String TAG = "HighlightsActivity";

    protected int mediaFileId = -1;

    protected float frameRatio = 1f;

    protected RecyclerView recyclerView;

    protected FabImageView btnAction;

    protected FloatingActionButton fab;

    protected FrameThumbnailAdapter frameAdapter;
    protected TransitionDrawable highlightDrawable;
    protected MediaInfo mediaInfo;
    protected MediaFile mediaFile;
    protected int scrolledX = 0;
    protected int itemSize;
    protected int highlightIconSize;
    protected int rvCenterX = -1;
    protected boolean unhighlight = false;
    private Timer updateFrameListTimer;

    /**
     * Called at the end of view binding, so it runs once the views are in place.
     */
    protected void onInitTrans() {
        AnimateUtils.speedUpTransition(this);
    }

    public static void start(@NonNull Activity context, float frameRatio, int mediaFileId) {
        HighlightsActivity_.intent(context)
                .mediaFileId(mediaFileId)
                .frameRatio(frameRatio)
                .start();
    }

    /**
     * A null view falls back to a plain start with no shared-element animation; otherwise the view
     * becomes the shared element under the highlights transition name.
     */
    public static void start(@NonNull Activity context, @Nullable View view, float frameRatio, int mediaFileId) {
        if (view == null) {
            HighlightsActivity.start(context, frameRatio, mediaFileId);
            return;
        }
        String transitionName = context.getString(R.string.highlights_transition);
        view.setTransitionName(transitionName);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, view, transitionName);
        View imageView = findImageViewForTransition(view);
        @Nullable Drawable drawable = getRoundedImageDrawableForTransition(view);
        if (drawable != null && imageView != null) {
            ((ImageView) imageView).setImageDrawable(drawable);
        }
        // The drawable is parked in ObjectsHolder and only its long key travels in the intent; key
        // stays 0 when there is no drawable to hand over.
        long key = 0;
        if (drawable != null) {
            key = ObjectsHolder.put(drawable);
        }

        HighlightsActivity_.intent(context)
                .key(key)
                .mediaFileId(mediaFileId)
                .frameRatio(frameRatio)
                .withOptions(options.toBundle())
                .start();
    }

    @Override
    protected void updateActionBarTitle(@NonNull ActionBar bar) {
        bar.setTitle(null);
    }

    @Override
    protected void onInitViews() {
        // Layer 0 is the highlight icon and layer 1 the unhighlight icon, so startTransition fades
        // the button to "unhighlight" and reverseTransition fades it back.
        highlightDrawable = new TransitionDrawable(new Drawable[] {
                new BitmapDrawable(getResources(), ImageUtils.drawableToBitmap(ViewUtils.getDrawable(R.drawable.ic_highlight))),
                new BitmapDrawable(getResources(), ImageUtils.drawableToBitmap(ViewUtils.getDrawable(R.drawable.ic_unhighlight))),
        });
        highlightDrawable.setCrossFadeEnabled(true);
        fab.setImageDrawable(highlightDrawable);
    }

    @Override
    protected void onInitPlayerFinished(@NonNull PlayerController playerController) {
        // The media file is stored in the field even when null, because initList and the later
        // handlers read it; the player is only prepared if it exists.
        Executor.doIfExists(mediaFile = MediaFileProcessor.getMediaFile(mediaFileId),
                file -> playerController.prepare(file.getUri(), false));

        hidePlayButton();
        // Restarts the preview on the UI thread after a 500 ms delay; the list is set up right
        // away without waiting for it.
        Executor.runInUIThreadAsync(this::restartPreview, 500);

        initList();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter releases the list's view holders before the base class tears down.
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    protected void initList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frameAdapter = new FrameThumbnailAdapter();
        recyclerView.setAdapter(frameAdapter);
        recyclerView.setHasFixedSize(true);
        itemSize = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
        highlightIconSize = ResourceUtils.getDimensionPixelSize(R.dimen.highlight_icon_size);
        // Caches about two screen widths of thumbnails, e.g. 1080 * 2 / 96 = 22 item views.
        recyclerView.setItemViewCacheSize((ViewUtils.getScreenSize().x * 2) / itemSize);

        mediaInfo = MediaInfoMapper.createMediaInfo(mediaFile);
        if (mediaInfo != null) {
            recyclerView.addItemDecoration(new HighlightsItemDecoration(mediaFile, true));
            // The first-update callback is registered before updateData so it is already in place
            // when the adapter's first update runs.
            RecyclerViewHelper.runOnFirstUpdated(recyclerView, this::onDataUpdated, 100);
            frameAdapter.updateData(mediaInfo);
            // Match tolerance: a quarter of the highlight icon width, converted to milliseconds
            highlightDelta = highlightIconSize * frameAdapter.getFrameDuration() / (itemSize * 4);
        }
    }

    /**
     * Returns early unless both the adapter and media file exist, so the listeners are only
     * attached once the data is present.
     */
    protected void onDataUpdated() {
        if (frameAdapter == null || mediaFile == null) return;
        ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(0));
        ViewUtils.setText(progressMax, ConvertUtils.formatDuration(mediaFile.getMetaData().getDurationMs()));
        ViewUtils.setVisible(progressCurrent, true);
        ViewUtils.setVisible(progressMax, true);
        scrolledVideoStartMs = 0;
        scrolledVideoEndMs = mediaFile.getMetaData().getDurationMs();

        updateCurrentTimeMsFromScroll();
        updateHighlightState(currentTimeMs);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // scrolledX accumulates every horizontal delta and is the list's absolute offset,
                // which updateFrameListPosition and restartPreview compare against.
                scrolledX += dx;
                if (dx != 0) {
                    updateCurrentTimeMsFromScroll();
                    // Seeks only while paused; during playback the timer drives the list, and
                    // seeking here would fight with it.
                    if (!exoWrapper.isPlaying()) {
                        Executor.doIfExists(playerView.getPlayer(), player -> {
                            player.seekTo(currentTimeMs);
                            frameAdapter.onSeek(currentTimeMs);
                        });
                        updateProgressByScroll();
                    }

                    updateHighlightState(currentTimeMs);
                    showPlayAsReplay(exoWrapper.isAtEnd());
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (playAfterScroll && !exoWrapper.isPlaying() && !exoWrapper.isAtEnd()) {
                        exoWrapper.play();
                    }
                    playAfterScroll = false;
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Any touch on the strip during playback stops the preview so the user can scrub;
                // posting it keeps the stop out of the touch dispatch.
                if (exoWrapper.isPlaying()) {
                    Executor.runInUIThreadAsync(() -> stopPreview(true, false));
                }
                return super.onInterceptTouchEvent(rv, e);
            }
        });
    }

    protected void updateFrameListPosition() {
        long positionMs = exoWrapper.getPositionMs();
        if (positionMs > -1) {
            Executor.doIfExists(frameAdapter, adapter -> {
                // E.g. position 2500 ms, itemSize 96 px and frame duration 1000 ms give 240 px;
                // with scrolledX 200 the list smooth-scrolls 40 px. Only positive deltas scroll,
                // so the list never moves backward here.
                int scrolledPosition = (int) (positionMs * itemSize / adapter.getFrameDuration());
                int delta = scrolledPosition - scrolledX;
                if (delta > 0) {
                    recyclerView.smoothScrollBy(delta, 0);
                }
            });
        }
    }

    protected void updateCurrentTimeMsFromScroll() {
        // The centre x is cached after the first call and then reused by every later call.
        if (rvCenterX < 0) {
            rvCenterX = recyclerView.getPaddingLeft() +
                    (recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight()) / 2;
        }
        if (frameAdapter == null || mediaFile == null) return;
        // Picks the visible view holder whose left and right bounds contain the centre line; if
        // none does, the time is left unchanged.
        RecyclerView.ViewHolder holder = ArrayUtils.getIf(RecyclerViewHelper.getViewHolders(recyclerView), item ->
                item.itemView.getLeft() <= rvCenterX && rvCenterX <= item.itemView.getRight()
        );
        if (holder == null) return;

        int position = holder.getAdapterPosition();
        if (position < 0) return;

        MediaInfo mediaInfo = frameAdapter.getMediaInfo();
        if (mediaInfo == null) return;

        // Fraction of the centred item left of the centre line, e.g. centre 540, item left 500,
        // width 96 gives 40 / 96 ≈ 0.42, so item 3 maps to 3.42 * 1000 = 3417 ms.
        float scrollRatio = (float) Math.abs(rvCenterX - holder.itemView.getLeft()) / (float) holder.itemView.getWidth();

        scrolledVideoStartMs = scrolledX * frameAdapter.getFrameDuration() / itemSize;
        // When the centre sits exactly on the right edge of the last item, the exact media
        // duration is used instead of the interpolated value.
        currentTimeMs = (position + 1 == frameAdapter.getItemCount() && scrollRatio == 1) ?
                mediaInfo.getDurationMs() : (long) ((position + scrollRatio) * frameAdapter.getFrameDuration());
    }

    /**
     * Match tolerance in milliseconds, set in initList; it stays 0 if no media info could be
     * created.
     */
    protected long highlightDelta;
    private void updateHighlightState(long timeMs) {
        Executor.doIfExists(mediaFile, file -> {
            AddInfo addInfo = file.getAddInfo();
            boolean highlight = false;
            if (addInfo != null) {
                if (ArrayUtils.getIf(addInfo.getHighlights(),
                        highlightsTimeMs -> Math.abs(highlightsTimeMs - timeMs) <= highlightDelta
                ) != null) {
                    highlight = true;
                }
            }

            // unhighlight holds the state last shown on the button, so the cross-fade only runs
            // when the state changes and is never replayed.
            if (highlight != unhighlight) {
                unhighlight = highlight;
                if (highlight) {
                    highlightDrawable.startTransition(500);
                } else {
                    highlightDrawable.reverseTransition(500);
                }
            }
        });
    }

    protected void btnActionClicked() {
        onBackPressed();
    }

    /**
     * While playing, the live player position wins over the scroll-derived time.
     */
    protected void fabClicked() {
        if (exoWrapper.isPlaying()) {
            currentTimeMs = exoWrapper.getPositionMs();
        }

        if (currentTimeMs > -1 && mediaFile != null) {
            // A shown highlight means the click removes every highlight within highlightDelta of
            // the time; otherwise a new one is added at that time. Both callbacks redraw the
            // decorations and refresh the button.
            if (unhighlight) {
                mediaFile.removeHighlightAsync(currentTimeMs, highlightDelta, () -> {
                    recyclerView.invalidateItemDecorations();
                    updateHighlightState(currentTimeMs);
                });
            } else {
                mediaFile.addHighlightAsync(currentTimeMs, () -> {
                    recyclerView.invalidateItemDecorations();
                    updateHighlightState(currentTimeMs);
                });
            }
        }
    }

    @Override
    protected void startUpdateFrameListTimer() {
        Executor.runInUIThread(() -> {
            // Cancelling any running timer first keeps a single timer alive even if start is
            // called twice.
            stopUpdateFrameListTimer();
            updateFrameListTimer = new Timer();
            updateFrameListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Executor.runInUIThread(() -> updateFrameListPosition());
                    // run() executes on the Timer's thread, so the list update and the highlight
                    // check are posted to the UI thread.
                    Executor.runInUIThread(() -> updateHighlightState(currentTimeMs = exoWrapper.getPositionMs()));
                }
            }, 0, 100);
        });
    }

    /**
     * After cancelling, it does one last list sync and highlight check at the final player
     * position; with no timer running it does nothing.
     */
    @Override
    protected void stopUpdateFrameListTimer() {
        Executor.doIfExists(updateFrameListTimer, timer -> {
            timer.cancel();
            updateFrameListTimer = null;

            updateFrameListPosition();
            Executor.runInUIThread(() -> updateHighlightState(currentTimeMs = exoWrapper.getPositionMs()));
        });
    }


    @Override
    protected long restartPreview() {
        long pos = super.restartPreview();
        Executor.doIfExists(frameAdapter, adapter -> {
            // Unlike updateFrameListPosition, this jumps without animation and in either
            // direction, so the strip matches the restarted position.
            int scrolledPosition = (int) (pos * itemSize / adapter.getFrameDuration());
            int delta = scrolledPosition - scrolledX;
            if (delta != 0) {
                recyclerView.scrollBy(delta, 0);
            }
        });
        return pos;
    }

    @Override
    protected float getInitialPlayerAspectRatio() {
        return frameRatio;
    }
}
