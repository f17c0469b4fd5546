/*
 * Lays out one view per adapter position side by side in a horizontal LinearLayout inside this
 * scroll view. It slides itself down by its own height while the adapter is empty and back to zero
 * when there are items. A DataSetObserver calls update on each adapter change. The observer is
 * registered when an adapter is set or the view is reattached, and unregistered on detach.
 * observerRegistered tracks that state so the observer is neither registered twice nor
 * unregistered when it is absent.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.talrivel.video.views.adapters.SelectedAdapter;

/**
 * The strip of chosen files at the bottom of the picker. It slides in while the selection has
 * files and out when it is empty.
 */
public class SelectedView extends HorizontalScrollView {

    /**
     * Length of the slide animation, in milliseconds.
     */
    private static final long SLIDE_DURATION = 200L;

    private final LinearLayout content;
    private SelectedAdapter selectedAdapter;
    /**
     * True while the observer is registered with selectedAdapter.
     */
    private boolean observerRegistered;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onInvalidated() {
            update();
        }
    };

    public SelectedView(Context context) {
        this(context, null);
    }

    public SelectedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Moves the observer from the old adapter to the new one and rebuilds the rows at once. A null
     * adapter throws here.
     */
    public void setSelectedAdapter(SelectedAdapter adapter) {
        if (selectedAdapter != null && observerRegistered) {
            selectedAdapter.unregisterDataSetObserver(observer);
        }
        selectedAdapter = adapter;
        adapter.registerDataSetObserver(observer);
        observerRegistered = true;
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isEmpty()) {
            // While the adapter is empty, the strip starts pushed down by its full height, because
            // update does not animate before the first layout.
            setTranslationY(h);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (selectedAdapter != null && !observerRegistered) {
            selectedAdapter.registerDataSetObserver(observer);
            observerRegistered = true;
            update();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (selectedAdapter != null && observerRegistered) {
            selectedAdapter.unregisterDataSetObserver(observer);
            observerRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    private boolean isEmpty() {
        return selectedAdapter == null || selectedAdapter.getCount() == 0;
    }

    /**
     * Rebinds a row per chosen file, reusing the rows already there, then slides the strip.
     */
    private void update() {
        // Each caller of update runs only after an adapter has been set, so selectedAdapter is
        // non-null here.
        int count = selectedAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View row = i < content.getChildCount() ? content.getChildAt(i) : null;
            // The existing child at i is passed for reuse. If the adapter returns a different
            // view, that view is inserted at i and the old row shifts right, where it is offered
            // for reuse at i + 1 or removed below.
            View bound = selectedAdapter.getView(i, row, content);
            if (bound != row) {
                content.addView(bound, i);
            }
        }
        // For example, with 3 rows and a count of 2, rows 0 and 1 are rebound and row 2 is
        // removed.
        while (content.getChildCount() > count) {
            content.removeViewAt(count);
        }
        // Before the first layout onSizeChanged places the strip.
        if (getHeight() > 0) {
            // A translation equal to the height moves the strip fully below its own bottom edge.
            animate().translationY(isEmpty() ? getHeight() : 0f).setDuration(SLIDE_DURATION).start();
        }
    }
}
