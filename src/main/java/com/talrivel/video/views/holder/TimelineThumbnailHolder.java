/*
 * Binds one timeline segment cell that the base holder can select and drag. Each bind records the
 * segment, position and selection permission, and toggles the add placeholder and the sound and
 * speed indicators. It then sizes the cell between a collapsed width and a width proportional to
 * the segment's duration. Selection events go to the adapter, cast to ISelectionHolder, and show
 * or hide a mask over the cell. Clicks go to the item callback when one is given; otherwise the
 * image view takes them itself.
 */
package com.talrivel.video.views.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.recyclerview.dragndrop.holder.UserTouchHolder;
import com.talrivel.video.views.ImageFileView;
import com.talrivel.video.views.adapters.BaseTimelineThumbnailAdapter;
import com.utils.ConvertUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

public class TimelineThumbnailHolder extends UserTouchHolder {

    private final ISelectionHolder selectionHolder;
    private final ImageFileView imageFileView;
    private final View stretchView;
    private final View minWidthView;
    private final View mask;
    private final int collapsedSize;
    private final ImageView imageAddItem;
    private final ImageView soundOnView;
    private final AppCompatTextView speedView;
    private BaseTimelineThumbnailAdapter.ITimelineItemClicked itemCallback;
    private long minDurationMs;
    private int position;
    private MediaSegment segment;
    private boolean allowSelect = true;
    public TimelineThumbnailHolder(BaseTimelineThumbnailAdapter adapter, View itemView, int collapsedSize, int imageHeight) {
        super(adapter, itemView, collapsedSize);
        // The adapter is expected to implement ISelectionHolder, because the selection callbacks
        // below forward to it.
        selectionHolder = Executor.getIfCastOrThrow(adapter, ISelectionHolder.class);
        this.collapsedSize = collapsedSize;

        minWidthView = ViewUtils.findViewById(itemView, R.id.minWidthView);
        stretchView = ViewUtils.findViewById(itemView, R.id.stretchView);

        imageFileView = (ImageFileView) ViewUtils.findViewById(itemView, R.id.imageFileView);
        mask = ViewUtils.findViewById(itemView, R.id.mask);
        imageAddItem = (ImageView) ViewUtils.findViewById(itemView, R.id.imageAddItem);
        soundOnView = (ImageView) ViewUtils.findViewById(itemView, R.id.sound);
        speedView = (AppCompatTextView) ViewUtils.findViewById(itemView, R.id.speed);
        imageFileView.setTiled(true);
        imageFileView.setDefaultHeight(imageHeight);
    }

    @Override
    public View getTouchView() {
        return imageFileView;
    }

    @Override
    public View getMinWidthView() {
        return minWidthView;
    }

    @Override
    public View getExpandView() {
        return stretchView;
    }

    @Override
    public int getCollapsedSize() {
        return collapsedSize;
    }

    public ImageFileView getImageFileView() {
        return imageFileView;
    }

    public void bind(int position, boolean allowSelect, MediaSegment segment, long minDurationMs, String speed, boolean soundOn, BaseTimelineThumbnailAdapter.ITimelineItemClicked itemCallback) {
        super.bind(position);

        this.position = position;
        this.segment = segment;
        this.allowSelect = allowSelect;
        showAddSegment(segment.isEmpty());
        // The source start is in microseconds, so dividing by 1000 gives the millisecond position
        // that the image view's bind takes.
        imageFileView.bind(segment.getMediaInfo(), segment.getSourceStartUs() / 1000L);
        ViewUtils.setVisible(soundOnView, soundOn);
        if (speed != null) {
            ViewUtils.setVisible(speedView, true);
            speedView.setText(speed);
        } else {
            ViewUtils.setVisible(speedView, false);
        }
        // This must be stored before the width update on the next line, because calcWidth reads
        // it.
        this.minDurationMs = minDurationMs;
        updateMinMaxWidthsBySegment(segment);

        this.itemCallback = itemCallback;
        updateClickCallback();
        bindWidth();
    }


    public void updateClickCallback() {
        if (itemCallback != null) {
            // With the image non-clickable, touches on it are left for the item view's listener.
            imageFileView.setClickable(false);
            // The listener reads the position and segment fields at click time, so it always
            // reports the latest bind.
            itemView.setOnClickListener(v -> itemCallback.onItemClicked(this, position, segment));
            // Long clicks are consumed with no action.
            itemView.setOnLongClickListener(v -> true);
        } else {
            itemView.setClickable(false);
            itemView.setLongClickable(false);
            imageFileView.setClickable(true);
        }
    }

    public void updateMinMaxWidthsBySegment(MediaSegment segment) {
        // For example, a 3000 ms segment with a 1000 ms minimum and a collapsed size of 60 gives a
        // maximum width of 180. The minimum width is always the collapsed size.
        int width = calcWidth(ConvertUtils.usToMs(segment.getDurationUs()), minDurationMs, collapsedSize);
        setMinWidth(collapsedSize);
        setMaxWidth(width);
    }

    protected void setWidth(int width) {
        // The width goes on the stretch view, the one returned as the expand view, not on the
        // whole item.
        ViewGroup.LayoutParams layoutParams = getExpandView().getLayoutParams();
        layoutParams.width = width;
        getExpandView().setLayoutParams(layoutParams);
    }

    @Override
    public void onItemSelected() {
        super.onItemSelected();
        selectionHolder.onItemSelected(this);
        // The mask marks the cell as selected and is hidden again in onItemClear.
        ViewUtils.setVisible(mask, true);
    }

    @Override
    public void onItemClearStarted() {
        selectionHolder.onItemClearStarted(this);
    }

    @Override
    public void onItemClear() {
        // Order on clear: hide the mask, let the drag-drop helper refresh, notify the adapter,
        // then run the base clear.
        ViewUtils.setVisible(mask, false);
        dragDropHolder.onUpdated();
        selectionHolder.onItemCleared(this);
        super.onItemClear();

    }

    @Override
    public boolean allowSelect() {
        return allowSelect;
    }

    @Override
    public boolean canBeTarget() {
        // A cell that cannot be selected cannot be a drop target either.
        return allowSelect;
    }

    public void showAddSegment(boolean toShow) {
        // An empty segment shows the add icon in place of the frame image, and the reverse for a
        // non-empty one.
        ViewUtils.setVisible(imageAddItem, toShow);
        ViewUtils.setVisible(imageFileView, !toShow);
    }


    // Scales the collapsed size by the ratio of the duration to the minimal duration.
    public static int calcWidth(long durationMs, long minDurationMs, int collapsedSize) {
        // A minimum of zero or less falls back to a ratio of 1, giving just the collapsed size.
        // Otherwise, for example, 2500 ms over 1000 ms at a collapsed size of 48 gives 120, and
        // the int cast drops any fraction.
        float value = minDurationMs > 0 ? (float) durationMs / minDurationMs : 1.f;
        return (int) (collapsedSize * value);
    }
}
