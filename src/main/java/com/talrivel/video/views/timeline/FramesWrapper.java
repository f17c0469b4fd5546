/*
 * Turns taps and scrolls on a thumbnail timeline RecyclerView into time positions. The constructor
 * registers one touch listener and one scroll listener, and onDestroy removes both. The touch
 * listener sends taps on an item to onFrameClick and other taps to onRecyclerViewClick. Taps read
 * the layout and time window from the shared FrameVideoDecoration, set its time and repaint. A tap
 * on a highlight outside the window instead scrolls the list and reports a new window to the
 * IHighlightClickListener.
 */
package com.talrivel.video.views.timeline;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.recyclerview.RecyclerItemClickListener;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.views.adapters.SegmentFrameThumbnailAdapter;
import com.utils.executor.Executor;

public class FramesWrapper{

    private final RecyclerView recyclerView;
    private final FrameVideoDecoration frameVideoDecoration;
    private final ITimeClickListener timeClickListener;
    private final IHighlightClickListener highlightOutClickListener;
    private final RecyclerItemClickListener itemClickListener;

    public FramesWrapper(RecyclerView recyclerView, FrameVideoDecoration frameVideoDecoration, ITimeClickListener timeClickListener, IHighlightClickListener highlightOutClickListener){
        this.recyclerView = recyclerView;
        this.frameVideoDecoration = frameVideoDecoration;
        this.timeClickListener = timeClickListener;
        this.highlightOutClickListener = highlightOutClickListener;
        this.itemClickListener = new RecyclerItemClickListener(recyclerView)
                .setItemClickListener((view, pos, x, y) -> onFrameClick((int) x))
                .setCoordClickListener((view, x, y) -> onRecyclerViewClick((int) x));
        // scrollListener is already set here, because Java runs instance field initializers before
        // the constructor body, wherever they appear in the file.
        recyclerView.addOnItemTouchListener(this.itemClickListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    public IDecoration getFrameVideoDecoration() {
        return frameVideoDecoration;
    }

    public void onDestroy(){
        recyclerView.removeOnItemTouchListener(itemClickListener);
        recyclerView.removeOnScrollListener(scrollListener);
    }

    /**
     * -1 means no scroll has been seen yet, so the first onScrolled only records a baseline and
     * reports nothing.
     */
    private long prevFullPosition = -1;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy){
            if (prevFullPosition > -1 && prevFullPosition != frameVideoDecoration.getFullPositionMs()){
                timeClickListener.onFrameClick(frameVideoDecoration.getSeekPositionMs());
            }
            prevFullPosition = frameVideoDecoration.getFullPositionMs();
        }
    };

    protected void onFrameClick(int xPosition){
        var adapter = Executor.getIfCast(recyclerView.getAdapter(), SegmentFrameThumbnailAdapter.class);
        // With no frame duration, or with an end that is not after the start, there is no span to
        // map the tap onto.
        if (adapter == null || !adapter.hasFrameDuration() || frameVideoDecoration.getEndMs() <= frameVideoDecoration.getStartMs()) return;

        int centerX = frameVideoDecoration.getCenterX(recyclerView);
        int halfFrameWidth = frameVideoDecoration.getHalfFrameWidth();
        int border = frameVideoDecoration.getFrameStrokeSize();

        // The clickable band is the centered frame, 2 * halfFrameWidth wide, shifted by the stroke size.
        int minX = centerX - halfFrameWidth - border;
        int maxX = centerX + halfFrameWidth - border;
        if (minX <= xPosition && xPosition <= maxX){
            long startMs = frameVideoDecoration.getStartMs();
            // Maps x linearly across the band to an offset from startMs, capped at the last seek
            // position. Example: start 1000, end 5000, centerX 500, halfFrameWidth 50 and border 2
            // give the band 448..548, and a tap at 498 yields 4000 * 50 / 100 = 2000.
            long newPos = Math.min((long)((float) ((frameVideoDecoration.getEndMs() - startMs) * (xPosition - minX)) / (float)(maxX - minX)), frameVideoDecoration.getLastSeekPositionMs());
            if (frameVideoDecoration.updateTime(newPos >= 0 ? newPos : 0)){
                recyclerView.invalidate();
                timeClickListener.onFrameClick(newPos);
            }
        }
    }

    protected void onRecyclerViewClick(int xPosition){
        long startMs = frameVideoDecoration.getStartMs();
        long endMs = frameVideoDecoration.getEndMs();

        // The arrow buttons take precedence over a highlight icon, and both lookups return -1 on a
        // miss.
        long newPos = frameVideoDecoration.getPrevNextHighlightTimeMs(recyclerView, xPosition);
        if (newPos < 0){
            newPos = frameVideoDecoration.getTimeMsOfHighlight(xPosition);
        }
        if (newPos > -1){
            if (startMs <= newPos && newPos <= endMs){
                if (frameVideoDecoration.updateTime(newPos - startMs)){
                    recyclerView.invalidate();
                    timeClickListener.onFrameClick(newPos - startMs);
                }
            }else{
                var mediaFile = frameVideoDecoration.getMediaFile();
                if (mediaFile == null) return;
                var duration = mediaFile.getMetaData().getDurationMs();
                if (duration <= 0) return;

                // a window of the current length, centered on the highlight and kept inside the file
                long center;
                long width;
                long total = endMs - startMs;
                // Example: duration 10000, window 0..4000, highlight at 9000. Half is 2000, and
                // 9000 + 2000 would pass the end, so center becomes 8000 and the window
                // 6000..10000. A window as long as the file becomes the whole file.
                if (total >= duration){
                    center = duration / 2;
                    width = duration;
                }else{
                    width = total;
                    long half = total / 2;
                    if (newPos - half < 0){
                        center = half;
                    }else if (newPos + half > duration){
                        center = duration - half;
                    }else{
                        center = newPos;
                    }
                }
                long min = center - width / 2;
                long max = width / 2 + center;
                // The long argument picks the time-keyed lookup. A null result leaves no rectangle
                // to measure the scroll distance from.
                var rect = frameVideoDecoration.getRectOfHighlight(newPos);
                if (rect == null) return;
                int dist = rect.centerX() - frameVideoDecoration.getCenterX(recyclerView);

                // The position is passed relative to min, which is the new window's start.
                setOnScrolledListener(min, max, newPos - min, dist);
            }
        }
    }

    /**
     * Defers the window change to a callback passed, with the scroll distance, to
     * RecyclerViewHelper.runOnItemScrolled.
     */
    private void setOnScrolledListener(long min, long max, long newPos, int dx){
        RecyclerViewHelper.runOnItemScrolled(recyclerView, dx, 200, () -> {
            highlightOutClickListener.onHighlightClick(min, max, newPos);
            frameVideoDecoration.updateTime(newPos);
            recyclerView.invalidate();
        });
    }

    public interface IHighlightClickListener{
        void onHighlightClick(long min, long max, long newPos);
    }

    /**
     * The tap paths pass offsets from the decoration's start, and the scroll path passes the seek
     * position.
     */
    public interface ITimeClickListener{
        void onFrameClick(long t);
    }
}
