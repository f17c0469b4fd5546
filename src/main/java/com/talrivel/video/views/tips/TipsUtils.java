/*
 * Keeps hint progress flags in the preferences file "tips_conditions", each as a setter and getter
 * pair that the TipsController conditions read. The same preferences also hold each Tips shown
 * flag, through getPrefs. Every setter here writes only true, and nothing here clears a flag. A
 * helper also finds the first visible RecyclerView item, for use as an anchor.
 */
package com.talrivel.video.views.tips;

import android.content.SharedPreferences;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.utils.PreferencesUtils;
import com.utils.executor.SuspendValue;

public class TipsUtils {
    /**
     * Every accessor reads the preferences through prefs.get() on this one SuspendValue rather
     * than calling PreferencesUtils for the file itself.
     */
    private static final SuspendValue<SharedPreferences> prefs = new SuspendValue<>(() -> PreferencesUtils.getSharedPreferences("tips_conditions"));

    public static void clickedToGenre() {
        PreferencesUtils.savePreference(prefs.get(), "clicked_to_genre", true);
    }

    public static boolean isClickedToGenre() {
        return prefs.get().getBoolean("clicked_to_genre", false);
    }

    public static void clickedToCreateFilm() {
        PreferencesUtils.savePreference(prefs.get(), "clicked_to_create_film", true);
    }

    public static boolean isClickedToCreateFilm() {
        return prefs.get().getBoolean("clicked_to_create_film", false);
    }

    public static void clickedToJam() {
        PreferencesUtils.savePreference(prefs.get(), "clicked_to_jam", true);
    }

    public static boolean isClickedToJam() {
        return prefs.get().getBoolean("clicked_to_jam", false);
    }

    public static void showCreateFilm() {
        PreferencesUtils.savePreference(prefs.get(), "was_show_create_film", true);
    }

    public static boolean wasShowCreateFilm() {
        return prefs.get().getBoolean("was_show_create_film", false);
    }

    public static void selectFiles() {
        PreferencesUtils.savePreference(prefs.get(), "selected_files", true);
    }

    /**
     * Returns the stored flag, not a list, which lets tips4_1 use it directly as a Condition.
     */
    public static boolean selectedFiles() {
        return prefs.get().getBoolean("selected_files", false);
    }

    public static void clickedToAddContent() {
        PreferencesUtils.savePreference(prefs.get(), "clicked_to_add_content", true);
    }

    public static boolean isClickedToAddContent() {
        return prefs.get().getBoolean("clicked_to_add_content", false);
    }

    public static void clickedToTrim() {
        PreferencesUtils.savePreference(prefs.get(), "clicked_to_trim", true);
    }

    public static boolean isClickedToTrim() {
        return prefs.get().getBoolean("clicked_to_trim", false);
    }

    public static void clickedToSettings() {
        PreferencesUtils.savePreference(prefs.get(), "clicked_to_settings", true);
    }

    public static boolean isClickedToSettings() {
        return prefs.get().getBoolean("clicked_to_settings", false);
    }

    /**
     * Tip names are stored as keys in this same file, so a tip named like one of the flag keys
     * above would share its value.
     */
    public static SharedPreferences getPrefs() {
        return prefs.get();
    }

    @Nullable
    public static View getFirstVisibleView(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if (position != RecyclerView.NO_POSITION) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForLayoutPosition(position);
                // Rejects holders whose item view has not been measured yet, since a height of
                // zero gives no area to anchor to.
                if (vh != null && vh.itemView.getMeasuredHeight() > 0) {
                    return vh.itemView;
                }
            }
        }
        return null;
    }
}
