/*
 * Lets the user trim one media segment on a horizontal strip of frame thumbnails and returns the
 * chosen range to the caller. start() stores a transition drawable in ObjectsHolder and launches
 * the activity for a result. initList() wires the adapter, the ManualFrameVideoDecoration that
 * holds the start and end times, the ResizeFrameController that drags those edges, and tap
 * handling that moves the playhead. After the list first updates, onDataUpdated() loads the
 * segment's source range into the decoration. updateCurrentTime() copies that range into
 * scrolledVideoStartMs and scrolledVideoEndMs, which saveChangesAndClose() writes into the result
 * Intent.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.recyclerview.RecyclerItemClickListener;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.utils.FlavorUtils;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.adapters.BaseSegmentAdapter;
import com.talrivel.video.views.adapters.ManualSegmentFrameThumbnailAdapter;
import com.talrivel.video.views.optionslist.ParamType;
import com.talrivel.video.views.timeline.FramesController;
import com.talrivel.video.views.timeline.IDecoration;
import com.talrivel.video.views.timeline.ManualFrameVideoDecoration;
import com.talrivel.video.views.timeline.ResizeFrameController;
import com.utils.ConvertUtils;
import com.utils.IdUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

/**
 * The player, views and fields such as mediaSegment, speedRate and volumeRate come from
 * BaseEditVideoActivity. This subclass supplies its own adapter and decoration through
 * getAdapter() and getDecoration().
 */
public class ManualEditVideoActivity extends BaseEditVideoActivity {

    /**
     * Filled from the showHighlights extra. Its value at the moment initList() runs is the one
     * handed to the decoration's constructor.
     */
    protected boolean showHighlights;

    protected ManualSegmentFrameThumbnailAdapter frameAdapter;
    private ManualFrameVideoDecoration frameVideoDecoration;
    private ResizeFrameController resizeFrameController;
    private RecyclerItemClickListener itemClickListener;

    /**
     * The view gets the transition name from resources so the scene transition can pair it with
     * the new activity. When a rounded drawable exists, it is put in ObjectsHolder and the
     * returned id travels as the key extra; otherwise key is 0. The result comes back under
     * IdUtils.REQUEST_CODE_EDIT_VIDEO_SEGMENT.
     */
    public static void start(Activity activity, View view, float frameRatio, int segmentPos, boolean showHighlights) {
        String viewName = activity.getString(R.string.edit_segment_transition);
        view.setTransitionName(viewName);
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, viewName);
        Drawable drawable = getRoundedImageDrawableForTransition(view);
        long key = drawable != null ? ObjectsHolder.put(drawable) : 0;
        ManualEditVideoActivity_
                .intent(activity)
                .key(key)
                .segmentPos(segmentPos)
                .frameRatio(frameRatio)
                .showHighlights(showHighlights)
                .withOptions(options.toBundle())
                .startForResult(IdUtils.REQUEST_CODE_EDIT_VIDEO_SEGMENT);
    }

    @Override
    protected void updateActionBarTitle(ActionBar actionBar) {
        actionBar.setTitle(R.string.edit_video_title);
    }

    @Override
    protected void initList() {
        // Frames sit in one left-to-right row, so a touch x can be turned into a time with
        // FramesController.pxToMs.
        LinearLayoutManager linearManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearManager);
        frameAdapter = new ManualSegmentFrameThumbnailAdapter();
        recyclerView.setAdapter(frameAdapter);

        // Runs when a trim edge is moved. It reloads the clip bounded by the decoration's current
        // range, converted from ms to µs, then seeks to the edge that moved, in the clip's own
        // time. The seek happens only if nothing is playing.
        frameVideoDecoration = new ManualFrameVideoDecoration((isStart, positionMs) -> withSegment(segment -> Executor.doIfExists(playerController, controller -> {
            controller.prepareClip(segment.getMediaInfo().getUri(),
                    ConvertUtils.msToUs(getDecoration().getStartMs()),
                    ConvertUtils.msToUs(getDecoration().getEndMs()),
                    false,
                    player -> {
                        // Seeking to 0 lands on the new start edge, and seeking to end minus start
                        // lands on the end edge. For example, a range of 2000–5000 ms seeks to
                        // 3000 ms.
                        doIfNotPlaying(exoPlayer -> exoPlayer.seekTo(isStart ? 0 : getDecoration().getEndMs() - getDecoration().getStartMs()));
                        // Refreshes scrolledVideoStartMs and scrolledVideoEndMs from the new
                        // range, so a later save uses the edges just set.
                        updateCurrentTime();
                        updateProgressByScroll();
                    });
        })), showHighlights);
        // Gets the same recyclerView and decoration, so its drags act on the range that the
        // decoration holds.
        resizeFrameController =
                new ResizeFrameController(recyclerView, frameVideoDecoration);

        itemClickListener = new RecyclerItemClickListener(recyclerView)
                .setItemClickListener((view, position, x, y) -> {

                    ManualSegmentFrameThumbnailAdapter adapter =
                            (ManualSegmentFrameThumbnailAdapter) recyclerView.getAdapter();
                    long startMs = getDecoration().getStartMs();
                    long endMs = getDecoration().getEndMs();
                    // Taps are ignored until the adapter knows a frame duration and the range is
                    // non-empty.
                    if (adapter == null || !adapter.hasFrameDuration() || endMs <= startMs)
                        return;

                    Rect frameRect = frameVideoDecoration.getFrameRect();
                    // Only taps inside the decoration's frame rectangle count. x is compared in
                    // the RecyclerView's pixel space.
                    if (!(frameRect.left <= x && x <= frameRect.right)) {
                        return;
                    }

                    // Turns the tap into a time measured from the range start, matching the clip
                    // time used by prepareClip. For example, a tap at 4500 ms with a start of 3000
                    // ms gives 1500 ms, and taps left of the start clamp to 0. The player seeks
                    // and decorations redraw only if updateTime accepts the time.
                    long time = FramesController.pxToMs(recyclerView, x) - startMs;
                    if (time < 0) time = 0;
                    if (getDecoration().updateTime(time)) {
                        // A local copy is needed because the lambda can only capture an
                        // effectively final variable.
                        long finalTime = time;
                        doIfNotPlaying(player -> player.seekTo(finalTime));
                        recyclerView.invalidateItemDecorations();
                    }
                });

        // Listeners see touches in the order they are added: taps first, then resize drags, then
        // the listener that stops playback.
        recyclerView.addOnItemTouchListener(itemClickListener);
        recyclerView.addOnItemTouchListener(resizeFrameController);
        // Any touch on the strip stops playback. It returns the superclass result, which is false,
        // so the event still reaches the other listeners.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                doIfPlaying(player -> stopPreview(true, false));
                return super.onInterceptTouchEvent(rv, e);
            }
        });

        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(frameVideoDecoration);

        // The segment's source start in ms, or 0 when there is no segment. For example, 2 500 000
        // µs gives 2500 ms.
        initStartMs = Executor.getIfExists(mediaSegment, segment -> segment.getSourceStartUs() / 1000L, 0L);

        // Adapter updates are held back when the segment starts after 0, and onDataUpdated()
        // releases them.
        getAdapter().setAllowUpdate(initStartMs == 0);

        RecyclerViewHelper.runOnFirstUpdated(recyclerView, this::onDataUpdated, 100);

        // Loads the segment into the adapter; onDataUpdated() reads it back through
        // getAdapter().getMediaSegment().
        withSegment(segment -> getAdapter().updateData(segment));
    }

    @Override
    protected void showTips() {
        // Tips are skipped whenever FlavorUtils.isJamApp() returns true.
        if (!FlavorUtils.isJamApp()) {
            super.showTips();
        }
    }

    @Override
    protected BaseSegmentAdapter getAdapter() {
        return frameAdapter;
    }

    @Override
    protected IDecoration getDecoration() {
        return frameVideoDecoration;
    }

    @Override
    protected long restartPreview() {
        // Hides the play and action buttons, then returns whatever exoWrapper.play(-1) returns.
        showPlayButton(false);
        setActionButtonVisible(false);
        return exoWrapper.play(-1);
    }

    /**
     * Sets the progress labels to run from initStartMs to initStartMs plus the clip length; for
     * example, a start of 2000 ms and a length of 3000 ms give labels for 2000 and 5000 ms. It
     * then sets the decoration's range to the segment's source start and end, releases held
     * adapter updates, and copies the range into the scroll fields.
     */
    protected void onDataUpdated() {
        if (getAdapter() != null) {
            MediaSegment mediaSegment = getAdapter().getMediaSegment();
            if (mediaSegment != null) {
                long clipDurationMs = ConvertUtils.usToMs(mediaSegment.getSourceDurationUs());

                // Labels and the decoration range are set only when the converted duration is not
                // negative.
                if (clipDurationMs > -1) {
                    ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(scrolledVideoStartMs = initStartMs));
                    ViewUtils.setText(progressMax, ConvertUtils.formatDuration(initStartMs + clipDurationMs));
                    ViewUtils.setVisible(progressCurrent, true);
                    ViewUtils.setVisible(progressMax, true);
                    long sourceClipStartMs = ConvertUtils.usToMs(mediaSegment.getSourceStartUs());
                    long sourceClipDurationMs = ConvertUtils.usToMs(mediaSegment.getSourceDurationUs());
                    // The file and the parts already used are passed before the range is set.
                    getDecoration().setMediaFile(mediaFile, usedPartsMs);
                    getDecoration().updateTime(sourceClipStartMs, sourceClipStartMs + sourceClipDurationMs);
                }

                // The visible items are refreshed and the rest created only when setAllowUpdate
                // returns true.
                if (getAdapter().setAllowUpdate(true)) {
                    getAdapter().notifyVisibleAndCreateOthers();
                }

                updateCurrentTime();

                recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        doIfPlaying(player -> stopPreview(true, false));
                        return super.onInterceptTouchEvent(rv, e);
                    }
                });
            }
        }
    }

    /**
     * The copy is skipped while the decoration's end is -1, so the fields keep their earlier
     * values until a range exists. The current time resets to the range start.
     */
    protected void updateCurrentTime() {
        long startMs = getDecoration().getStartMs();
        long endMs = getDecoration().getEndMs();
        if (endMs > -1) {
            scrolledVideoStartMs = startMs;
            scrolledVideoEndMs = endMs;
            currentTimeMs = startMs;
        }
    }

    @Override
    protected void onDestroy() {
        // The touch listeners and the adapter are detached before the base class tears down.
        recyclerView.removeOnItemTouchListener(resizeFrameController);
        recyclerView.removeOnItemTouchListener(itemClickListener);
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void saveChangesAndClose() {
        // Disabling the button first stops a second tap from sending another result. The range
        // comes from the scroll fields that updateCurrentTime() keeps in step with the decoration.
        ViewUtils.setEnabled(btnAction, false);

        int segmentPos = this.segmentPos;
        long startMs = scrolledVideoStartMs;
        long endMs = scrolledVideoEndMs;
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra("EXTRA_RESULT", segmentPos)
                .putExtra("EXTRA_POSITION", startMs)
                .putExtra("EXTRA_END_POSITION", endMs)
                .putExtra("EXTRA_SPEED", speedRate)
                .putExtra("EXTRA_VOLUME", volumeRate));
        closeWithTransition();
    }

    @Override
    public void onParamClicked(ParamType type) {
        // Trim handles are hidden while a parameter editor is open; onSuccess and onCancel show
        // them again.
        resizeFrameController.showTrim(false);
        super.onParamClicked(type);
    }

    @Override
    public void onSuccess(int requestCode) {
        resizeFrameController.showTrim(true);
        super.onSuccess(requestCode);
    }

    @Override
    public void onCancel(int requestCode) {
        resizeFrameController.showTrim(true);
        super.onCancel(requestCode);
    }
}
