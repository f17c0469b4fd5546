/*
 * Adapter for a fixed three-page slider, each page showing a placeholder image with a matching
 * hint text. BaseSliderAdapter supplies the page view and calls bindPage with its position.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;
import com.utils.ViewUtils;

public class SliderAdapter extends BaseSliderAdapter {

    @Override
    public int getCount() {
        // Must match the cases handled in bindPage; raising it without adding a case leaves the
        // extra pages unfilled.
        return 3;
    }

    public SliderAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindPage(int position, ViewGroup view) {
        // Positions 0, 1 and 2 map one-to-one to the numbered drawable and hint string; any other
        // position leaves the page as it is.
        switch (position) {
            case 0:
                ViewUtils.<AppCompatImageView>findViewByIdOrThrow(view, R.id.image).setImageResource(R.drawable.placeholder_home_loading_1);
                ViewUtils.<AppCompatTextView>findViewByIdOrThrow(view, R.id.textHintGrey).setText(R.string.placeholder_home_loading_hint_1);
                break;
            case 1:
                ViewUtils.<AppCompatImageView>findViewByIdOrThrow(view, R.id.image).setImageResource(R.drawable.placeholder_home_loading_2);
                ViewUtils.<AppCompatTextView>findViewByIdOrThrow(view, R.id.textHintGrey).setText(R.string.placeholder_home_loading_hint_2);
                break;
            case 2:
                ViewUtils.<AppCompatImageView>findViewByIdOrThrow(view, R.id.image).setImageResource(R.drawable.placeholder_home_loading_3);
                ViewUtils.<AppCompatTextView>findViewByIdOrThrow(view, R.id.textHintGrey).setText(R.string.placeholder_home_loading_hint_3);
                break;
        }
    }
}
