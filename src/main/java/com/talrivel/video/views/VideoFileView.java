/*
 * Video file cell that adds a highlights button on top of BaseVideoFileView. bind shows the button
 * only in edit mode, with an on or off image depending on whether the file has highlights.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.talrivel.video.R;
import com.talrivel.video.db.entyties.IMediaFile;
import com.utils.ViewUtils;

public class VideoFileView extends BaseVideoFileView {

    private AppCompatImageView btnHighlights;

    public VideoFileView(Context context) {
        super(context);
    }

    public VideoFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoFileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        btnHighlights = findViewById(R.id.btn_highlights);
    }

    @Override
    public void bind(IMediaFile videoFile, boolean editMode) {
        boolean hasHighlights = videoFile.hasHighlights();
        // Example: edit mode with highlights gives shape_highlights_on, and without gives
        // shape_highlights_off; outside edit mode 0 is passed.
        ViewUtils.setImageResource(btnHighlights, editMode ? hasHighlights ? R.drawable.shape_highlights_on : R.drawable.shape_highlights_off : 0);
        // Driven by editMode alone, whatever the file's highlights state.
        ViewUtils.setVisibleNoGone(btnHighlights, editMode);
    }
}
