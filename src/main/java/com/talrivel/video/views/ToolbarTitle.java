package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar whose title is a text view of its own, so screens can reach the title view itself
 * (move it, or change its text while an action bar item is shown).
 */
public class ToolbarTitle extends Toolbar {

    private final TextView textView;

    public ToolbarTitle(Context context) {
        this(context, null);
    }

    public ToolbarTitle(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.toolbarStyle);
    }

    public ToolbarTitle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textView = new AppCompatTextView(context);
        textView.setSingleLine(true);
        textView.setTextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse);
        addView(textView, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * The action bar sets its title here; it is shown by the own text view instead of the
     * toolbar's built-in one.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (textView != null) {
            textView.setText(title);
        }
    }

    @Override
    public CharSequence getTitle() {
        return textView != null ? textView.getText() : super.getTitle();
    }
}
