package com.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks media files with the system document picker. The result comes back to the activity's
 * onActivityResult with {@link IdUtils#REQUEST_CODE_OPEN_FILES_PICKER}.
 */
public final class FileHelper {

    private static final String[] MIME_TYPES = {"image/*", "video/*"};

    private FileHelper() {
    }

    /**
     * Opens the picker for one or more images and videos, titled chooserTitle.
     */
    public static void selectFiles(Activity activity, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, MIME_TYPES)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), IdUtils.REQUEST_CODE_OPEN_FILES_PICKER);
    }

    /**
     * True for a successful result of {@link #selectFiles}.
     */
    public static boolean isFilesSelection(int requestCode, int resultCode, Intent data) {
        return requestCode == IdUtils.REQUEST_CODE_OPEN_FILES_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /**
     * The picked files in the picker's order (several come as clip data, one as the data Uri);
     * empty for any other result. Read access to each is kept across restarts when the picker
     * grants that, since a project refers to its files later.
     */
    public static List<Uri> handleSelectedFiles(int requestCode, int resultCode, Intent data) {
        List<Uri> result = new ArrayList<>();
        if (!isFilesSelection(requestCode, resultCode, data)) {
            return result;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) result.add(uri);
            }
        } else if (data.getData() != null) {
            result.add(data.getData());
        }
        if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
            for (Uri uri : result) {
                PackageUtils.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return result;
    }
}
