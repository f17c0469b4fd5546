package com.talrivel.video.activities.selected;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Carries the list of selected file URIs in the picker's launch and result intents.
 */
public class SelectedFilesManager {

    private static final String EXTRA_SELECTED_FILES = "EXTRA_SELECTED_FILES";

    /**
     * A null list puts nothing, so the intent then carries no files.
     */
    public static void setParamSelectedFiles(Intent intent, List<Uri> files) {
        if (files != null) {
            intent.putParcelableArrayListExtra(EXTRA_SELECTED_FILES, new ArrayList<>(files));
        }
    }

    /**
     * Null when the intent carries no files.
     */
    public static Collection<Uri> getParamSelectedFiles(Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_SELECTED_FILES);
    }
}
