package com.talrivel.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.utils.ViewUtils;

/**
 * Round action button that shows an icon, or a short word when it is given one, and that can
 * appear and disappear with or without the button's scale animation.
 */
public class FabImageView extends FloatingActionButton {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Nullable
    private CharSequence text;

    public FabImageView(Context context) {
        this(context, null);
    }

    public FabImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.floatingActionButtonStyle);
    }

    public FabImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ViewUtils.dpToPx(12));
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setFakeBoldText(true);
    }

    /**
     * The word is drawn over the button and read out as its description.
     */
    public void setText(@StringRes int textResId) {
        text = textResId != 0 ? getContext().getText(textResId) : null;
        setContentDescription(text);
        invalidate();
    }

    public void show(boolean animate) {
        if (animate) {
            show();
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    public void hide(boolean animate) {
        if (animate) {
            hide();
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(text)) {
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, 0, text.length(), getWidth() / 2f, y, textPaint);
        }
    }
}
