/*
 * Stands in for the MediaStore provider in Robolectric tests. insert keeps a copy of the values
 * under a new id and registers, on the shadow resolver, a stream that writes the file named by
 * that id in folder. query builds its row from those values and that file. update and delete only
 * report whether the id is known. All state is static, so it carries over between tests.
 */
package com.talrivel.video.activities.selected;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's MediaStore for the tests (authority "media"): rows that inserts create, each backed
 * by a file in a folder. Collection queries find nothing.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Must be set before a stream is opened or a row queried, because every backing file path is
     * built from it.
     */
    static File folder;
    private static final Map<Long, ContentValues> rows = new HashMap<>();
    /**
     * Ids start at 100 and rise by one per insert, so the first insert returns an item URI ending
     * in 100; ids are never reused after delete.
     */
    private static long nextId = 100;

    static File fileOf(Uri uri) {
        return new File(folder, String.valueOf(ContentUris.parseId(uri)));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The new row's stream writes its file (the host can't hand file descriptors across).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        Uri item = ContentUris.withAppendedId(uri, id);
        // The supplier runs on each open, and FileOutputStream truncates, so every write starts
        // the file over; the checked exception is wrapped because the supplier cannot throw it.
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(fileOf(item));
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return rows.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        String last = uri.getLastPathSegment();
        // The digit check keeps collection URIs away from parseLong, so they get an empty cursor;
        // for an item ending in 101 it looks up row 101.
        ContentValues row = last != null && last.matches("\\d+") ? rows.get(Long.parseLong(last)) : null;
        if (row != null) {
            File file = fileOf(uri);
            // Size and date come from the backing file rather than the inserted values;
            // lastModified is in milliseconds and is divided down to seconds.
            cursor.addRow(new Object[]{ContentUris.parseId(uri), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                    file.length(), file.lastModified() / 1000, row.getAsString(MediaStore.MediaColumns.MIME_TYPE)});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
