package com.talrivel.video.snackbar;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.talrivel.video.R;
import com.talrivel.video.db.entyties.MediaFile;
import com.utils.ResourceUtils;
import com.utils.executor.Executor;

import java.util.List;

/**
 * Short messages at the bottom of a screen.
 */
public class SnackbarController {

    /**
     * Tells how many files were removed. Can be called from any thread.
     */
    public static void showItemsRemoved(View view, List<MediaFile> removedFiles) {
        Executor.runInUIThread(() -> Snackbar.make(view,
                ResourceUtils.getString(R.string.selected_files_removed, removedFiles.size()),
                Snackbar.LENGTH_SHORT).show());
    }
}
