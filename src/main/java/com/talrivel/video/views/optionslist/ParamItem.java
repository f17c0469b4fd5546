package com.talrivel.video.views.optionslist;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.utils.PackageUtils;
import com.utils.UriUtils;

/**
 * One option of the editors' option list: its type (which gives its name and icon) and the info
 * it shows for the current value.
 */
public class ParamItem {
    private final ParamType paramType;
    @Nullable
    private ParamAddInfoWrapper addInfo;

    public ParamItem(@NonNull ParamType paramType, @Nullable ParamAddInfoWrapper addInfo) {
        this.paramType = paramType;
        this.addInfo = addInfo;
    }

    public ParamType getParamType() {
        return paramType;
    }

    public String getText() {
        return PackageUtils.getString(paramType.getBtnTextRes());
    }

    public Uri getIcon() {
        return UriUtils.fromResource(paramType.getIconRes());
    }

    @Nullable
    public ParamAddInfoWrapper getAddInfo() {
        return addInfo;
    }

    public void setAddInfo(@Nullable ParamAddInfoWrapper addInfo) {
        this.addInfo = addInfo;
    }
}
