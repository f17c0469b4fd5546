/*
 * Answers ContentResolver queries and file opens from two static maps keyed by row id. add fills
 * both maps, and tests clear them between runs. insert, update and delete change nothing.
 */
package com.talrivel.video.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's MediaStore for the tests (authority "media"): rows that a test adds, each backed by a file. A
 * collection query returns the rows of its collection (images or video) whose relative path contains the last
 * LIKE argument, newest first; a query of one item returns its row; openFile opens its file.
 */
public class DeviceMediaStore extends ContentProvider {

    /**
     * Static, so tests reach the rows without the provider instance; insertion order is kept, and
     * the collection query reverses it.
     */
    static final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
    static final Map<Long, File> files = new LinkedHashMap<>();

    /**
     * A second add with the same id replaces the earlier row and file; the size is taken from the
     * file at the time of adding.
     */
    static void add(long id, File file, String mimeType, String relativePath, long dateModifiedSec) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModifiedSec);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        rows.put(id, row);
        files.put(id, file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String last = uri.getLastPathSegment();
        List<Map<String, Object>> found = new ArrayList<>();
        // A numeric last segment means a single-item uri such as one ending in /7; an unknown id
        // gives an empty cursor.
        if (last != null && last.matches("\\d+")) {
            Map<String, Object> row = rows.get(Long.parseLong(last));
            if (row != null) {
                found.add(row);
            }
        } else {
            // Any uri without an "images" segment is treated as video.
            String type = uri.getPathSegments().contains("images") ? "image/" : "video/";
            // The selection text is ignored; only its last argument is used, with its % wildcards
            // removed, so "%DCIM/%" matches paths containing "DCIM/".
            String folder = selectionArgs[selectionArgs.length - 1].replace("%", "");
            for (Map<String, Object> row : rows.values()) {
                if (((String) row.get(MediaStore.MediaColumns.MIME_TYPE)).startsWith(type)
                        && ((String) row.get(MediaStore.MediaColumns.RELATIVE_PATH)).contains(folder)) {
                    // Rows go to the front, so results come in reverse order of adding, not sorted
                    // by DATE_MODIFIED.
                    found.add(0, row);
                }
            }
        }
        for (Map<String, Object> row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A projected column the row does not have comes out as null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A last segment that is not a number makes parseLong throw NumberFormatException.
        File file = files.get(Long.parseLong(uri.getLastPathSegment()));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
