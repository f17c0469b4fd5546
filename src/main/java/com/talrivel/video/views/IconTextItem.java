/*
 * A horizontal, vertically centred row. Its constructor reads an icon drawable and a text from the
 * android:src and android:text attributes and holds them until onInit copies them into the icon
 * and title views. Those views are not assigned here, so onInit throws a NullPointerException if
 * called before they are bound.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;

/**
 * A row of an icon and a text, both taken from the layout's android:src and android:text.
 */
public class IconTextItem extends LinearLayout {

    protected AppCompatImageView icon;
    protected AppCompatTextView title;

    private Drawable iconDrawable;
    private CharSequence text;

    public IconTextItem(Context context) {
        this(context, null);
    }

    public IconTextItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconTextItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Values come from the layout attributes first, then the defStyleAttr theme style, then
        // defStyleRes. An attribute given by none of these yields a null drawable or text.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextItem, defStyleAttr, defStyleRes);
        iconDrawable = a.getDrawable(R.styleable.IconTextItem_android_src);
        text = a.getText(R.styleable.IconTextItem_android_text);
        // The TypedArray must not be read after recycle, which is why both values are copied into
        // fields first.
        a.recycle();
    }

    /**
     * Runs once the icon and title views are bound.
     */
    protected void onInit() {
        icon.setImageDrawable(iconDrawable);
        title.setText(text);
    }
}
