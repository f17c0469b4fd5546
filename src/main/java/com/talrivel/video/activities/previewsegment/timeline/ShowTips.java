/*
 * Shows two onboarding tips in turn once the timeline list has laid out its first item. The first
 * tip points at the first visible item, and the second points at the start-time button that the
 * waveform decoration draws. The second tip is either passed as the first tip's follow-up callback
 * or shown straight away when the first is not shown.
 */
package com.talrivel.video.activities.previewsegment.timeline;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.views.timeline.WaveformItemDecoration;
import com.talrivel.video.views.tips.Tips;
import com.talrivel.video.views.tips.TipsController;
import com.talrivel.video.views.tips.TipsUtils;
import com.talrivel.video.views.tips.TipsView;
import com.utils.PackageUtils;
import com.utils.executor.Executor;

class ShowTips {
    private final TipsView tipsView;
    private final RecyclerView recyclerView;
    private final WaveformItemDecoration waveformItemDecoration;

    public ShowTips(TipsView tipsView, RecyclerView recyclerView, WaveformItemDecoration waveformItemDecoration) {
        this.tipsView = tipsView;
        this.recyclerView = recyclerView;
        this.waveformItemDecoration = waveformItemDecoration;
        this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout can finish before any item view exists, so the listener stays registered
                // until an item is visible. It then removes itself so the tips are scheduled only
                // once, one second later.
                if (TipsUtils.getFirstVisibleView(recyclerView) != null) {
                    Executor.runInUIThreadAsync(recyclerView, v -> showTips(), 1000L);
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void showTips() {
        Tips tips2_1 = TipsController.tips2_1();
        // When tryShowTips returns false, the follow-up callback is not used, so the second tip is
        // shown directly.
        boolean res = TipsController.tryShowTips(tipsView, TipsUtils.getFirstVisibleView(recyclerView), tips2_1, this::showTips2_2, false);
        if (!res) {
            showTips2_2();
        }
    }

    private void showTips2_2() {
        // show second tips for waveform
        Rect rect = waveformItemDecoration.getRectStartTimeButtonBounds();
        // A negative left edge means the start-time button is off screen to the left. Scrolling
        // item 0 to an offset of half the list width brings it into view, and the bounds are
        // checked again after 200 ms, repeating while left stays negative.
        if (rect.left < 0) {
            Executor.runInUIThread(() -> {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(0, recyclerView.getMeasuredWidth() / 2);
                Executor.runInUIThreadAsync(recyclerView, v -> showTips2_2(), 200L);
            });
        } else {
            Tips tips2_2 = TipsController.tips2_2(new BitmapDrawable(PackageUtils.getResources(), waveformItemDecoration.createStartTimeButtonDrawable()));

            // The button bounds are offset by the list's left and top so the tip is placed in the
            // coordinates of the list's parent.
            TipsController.tryShowTips(
                    tipsView,
                    recyclerView.getLeft() + rect.left,
                    recyclerView.getTop() + rect.top,
                    rect.width(),
                    rect.height(),
                    tips2_2,
                    false);
        }
    }
}
