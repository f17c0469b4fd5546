/*
 * Builds a bottom sheet of actions for one WorkSpace, along with the dialogs that those actions
 * open. Every action dismisses the sheet first. It then opens a further dialog (rename, delete
 * confirmation), starts an activity (share) or passes the change to WorkSpaceManager. The sheet
 * keeps no state beyond the workspace its listeners capture.
 */
package com.talrivel.video.menus;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talrivel.video.R;
import com.talrivel.video.activities.previewvideo.result.VideoPreviewController;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

/**
 * Bottom menus of the home screen.
 */
public class BottomMenuFactory {

    /**
     * The menu of a short film in the home list: rename, duplicate, share (finished films only) and
     * delete. Each change is written by WorkSpaceManager, whose change event reloads the list.
     */
    public static void showWorkSpaceListMenu(Activity activity, WorkSpace workSpace) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // The layout is inflated without a parent and is attached to the sheet by setContentView
        // further down.
        final View view = LayoutInflater.from(activity).inflate(R.layout.view_bottom_menu_workspace, null);

        // The title is taken when the sheet opens and is not refreshed while it stays open.
        ViewUtils.setText(view.findViewById(R.id.menu_title), workSpace.getName());

        view.findViewById(R.id.menu_rename).setOnClickListener(v -> {
            // Dismissing first keeps the sheet from staying open behind the next dialog or
            // activity.
            dialog.dismiss();
            showRenameDialog(activity, workSpace);
        });

        view.findViewById(R.id.menu_duplicate).setOnClickListener(v -> {
            dialog.dismiss();
            // The copy's name comes from a string resource with the original name as its argument;
            // safeWrite runs here on the UI thread, unlike rename.
            WorkSpace copy = WorkSpaceManager.createCopiedWorkSpace(workSpace,
                    activity.getString(R.string.menu_film_copy_name, workSpace.getName()));
            WorkSpaceManager.safeWrite(copy);
        });

        // Only a finished film has a video file to share.
        View share = view.findViewById(R.id.menu_share);
        ViewUtils.setVisible(share, !workSpace.isDraft());
        share.setOnClickListener(v -> {
            dialog.dismiss();
            // The button is shown only for non-draft films, so the intent is built only from a
            // finished film's video file.
            activity.startActivity(VideoPreviewController.getIntentForShareVideo(activity, workSpace.getVideoFile()));
        });

        view.findViewById(R.id.menu_delete).setOnClickListener(v -> {
            dialog.dismiss();
            // Deletion happens only from the confirmation's positive button; cancel just closes
            // the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_delete_film_title)
                    .setMessage(R.string.dialog_delete_film_text)
                    .setPositiveButton(R.string.menu_film_delete, (d, which) -> WorkSpaceManager.removeAsyncAndNotify(workSpace, null))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });

        // The content is set after every listener is wired, and the sheet is shown last.
        dialog.setContentView(view);
        dialog.show();
    }

    private static void showRenameDialog(Activity activity, WorkSpace workSpace) {
        // The single-line field starts with the current name.
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(workSpace.getName());
        // Placing the cursor after the last character lets the user keep editing the end of the
        // name.
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_rename_film_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // A blank name keeps the old one.
                    String name = input.getText().toString().trim();
                    // The name is trimmed, so "  Trip  " becomes "Trip" and "   " becomes empty.
                    if (!TextUtils.isEmpty(name)) {
                        // Renaming moves the film's video file, so it runs off the UI thread.
                        Executor.runInBackground(() -> WorkSpaceManager.rename(workSpace, name));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
