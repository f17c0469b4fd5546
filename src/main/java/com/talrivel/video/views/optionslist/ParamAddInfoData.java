package com.talrivel.video.views.optionslist;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.utils.UriUtils;

/**
 * What an option shows beside its name: a value as text (speed "x2", volume "75%"), or an icon
 * (the layout type's). An option without either shows its own type icon.
 */
public class ParamAddInfoData {
    private final ParamType paramType;
    @Nullable
    private final String text;
    @DrawableRes
    private final int iconRes;

    public ParamAddInfoData(@NonNull ParamType paramType, @Nullable String text) {
        this.paramType = paramType;
        this.text = text;
        this.iconRes = paramType.getIconRes();
    }

    public ParamAddInfoData(@NonNull ParamType paramType, @DrawableRes int iconRes) {
        this.paramType = paramType;
        this.text = null;
        this.iconRes = iconRes;
    }

    public ParamAddInfoData(@NonNull ParamType paramType) {
        this(paramType, paramType.getIconRes());
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public Uri getIconUri() {
        return iconRes != 0 ? UriUtils.fromResource(iconRes) : null;
    }
}
