package com.utils;

import android.content.res.Resources;

import androidx.annotation.BoolRes;
import androidx.annotation.DimenRes;
import androidx.annotation.StringRes;

/**
 * Reads the app's resources through {@link PackageUtils#getResources()}.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static Resources getResources() {
        return PackageUtils.getResources();
    }

    public static int getDimensionPixelSize(@DimenRes int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    public static float getDimension(@DimenRes int resId) {
        return getResources().getDimension(resId);
    }

    public static String getString(@StringRes int resId) {
        return getResources().getString(resId);
    }

    public static String getString(@StringRes int resId, Object... args) {
        return getResources().getString(resId, args);
    }

    public static boolean getBool(@BoolRes int resId) {
        return getResources().getBoolean(resId);
    }

    /**
     * A resource id has a non-zero package byte (0x7f for the app); 0 stands for "no resource".
     */
    public static boolean isValidResId(int resId) {
        return (resId >>> 24) != 0;
    }
}
