/*
 * Header row for one section in a grouped list of files. It shows the section's title and an
 * optional icon, and uses the view's own selected state for the whole section. The title and icon
 * views are looked up among the inflated children, so setSection, setTitle and setIcon need
 * onFinishInflate to have run first. toggleSelected flips the selected state and passes the new
 * state to the select listener, if one is set.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;
import com.talrivel.video.data.models.GroupsAndContents;
import com.utils.executor.Executor;

/**
 * The header row of a section of files: its title, a mark when the whole section is selected and
 * an optional icon (remove, or back).
 */
public class HeaderView extends LinearLayout implements ISelectedView {

    private AppCompatTextView title;
    private AppCompatImageView icon;
    private GroupsAndContents.Section section;
    private SelectListener selectListener;

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain these ids; otherwise the fields stay null and the
        // setters fail.
        title = findViewById(R.id.header_title);
        icon = findViewById(R.id.header_icon);
    }

    public void setSection(GroupsAndContents.Section section) {
        this.section = section;
        setTitle(section.getTitle());
    }

    public GroupsAndContents.Section getSection() {
        return section;
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    /**
     * 0 hides the icon.
     */
    public void setIcon(int resId) {
        icon.setImageResource(resId);
        icon.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
    }

    public View getIconView() {
        return icon;
    }

    /**
     * Selects or unselects the whole section and tells the listener.
     */
    public void toggleSelected() {
        setSelected(!isSelected());
        // isSelected is read after the flip, so the listener receives the new state.
        Executor.doIfExists(selectListener, listener -> listener.onSelected(this, isSelected()));
    }

    @Override
    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public SelectListener getSelectListener() {
        return selectListener;
    }
}
