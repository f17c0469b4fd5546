/*
 * Builds a styled label from a string resource that is formatted with one argument. The first
 * place where that argument appears in the finished text is shown in the given colour.
 */
package com.talrivel.video.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

import com.utils.PackageUtils;

public class AppTextUtils {

    /**
     * The string resource formatted with the argument, the argument shown in the colour.
     */
    public static CharSequence makeArgumentColored(@StringRes int textResId, String argument, @ColorInt int color) {
        String text = PackageUtils.getAppContext().getString(textResId, argument);
        SpannableString spannable = new SpannableString(text);
        // indexOf returns -1 when the formatted text does not contain the argument, and then no
        // span is set. An empty argument matches at 0 and gives a zero-length span.
        int start = text.indexOf(argument);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + argument.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
