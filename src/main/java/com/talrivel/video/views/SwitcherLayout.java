/*
 * A switch with two labels side by side, built in code. Their styling follows the checked flag:
 * the first label is active while checked, the second while not. setChecked restyles only on an
 * actual change, toggle flips the state through setChecked, and bind only sets the two label
 * texts.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.talrivel.video.R;
import com.utils.ViewUtils;

/**
 * A two-way switch shown as two labels side by side; the label of the current side is
 * highlighted. Checked is the first side. A click does not switch it: the click listener decides
 * and calls toggle.
 */
public class SwitcherLayout extends LinearLayout implements Checkable {

    private final TextView checkedLabel;
    private final TextView uncheckedLabel;
    /**
     * Starts as true, so the first label is active until setChecked or toggle changes it; the
     * constructor applies this through updateLabels.
     */
    private boolean checked = true;

    public SwitcherLayout(Context context) {
        this(context, null);
    }

    public SwitcherLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        checkedLabel = createLabel(context);
        uncheckedLabel = createLabel(context);
        addView(checkedLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(uncheckedLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        updateLabels();
    }

    private static TextView createLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        // The same horizontal padding goes on both sides of each label, with no vertical padding.
        int padding = ViewUtils.getDimension(context, R.dimen.switcher_label_padding);
        label.setPadding(padding, 0, padding, 0);
        // The labels do not handle clicks themselves, so a tap on a label is handled by this
        // layout's click listener.
        label.setClickable(false);
        return label;
    }

    /**
     * Sets the titles of the checked and the unchecked side.
     */
    public void bind(@StringRes int checkedTitle, @StringRes int uncheckedTitle) {
        checkedLabel.setText(checkedTitle);
        uncheckedLabel.setText(uncheckedTitle);
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again returns without restyling.
        if (this.checked != checked) {
            this.checked = checked;
            updateLabels();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void updateLabels() {
        styleLabel(checkedLabel, checked);
        styleLabel(uncheckedLabel, !checked);
    }

    private static void styleLabel(TextView label, boolean active) {
        // The active label gets the selected state, the active background and white text. The
        // other label has its background cleared (resource 0) and uses navy_light text.
        label.setSelected(active);
        label.setBackgroundResource(active ? R.drawable.shape_switcher_active : 0);
        label.setTextColor(ViewUtils.getColor(active ? R.color.white : R.color.navy_light));
    }
}
