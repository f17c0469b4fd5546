package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private SharedPreferences files. Saves are applied: the new value is read back at
 * once, and written to disk in the background.
 */
public final class PreferencesUtils {

    private PreferencesUtils() {
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return PackageUtils.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void savePreference(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void savePreference(SharedPreferences preferences, String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
