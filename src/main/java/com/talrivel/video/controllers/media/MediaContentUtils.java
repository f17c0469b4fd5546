/*
 * Reads and writes device media through Android's MediaStore and returns rows as MediaFile
 * objects. getVideos and getImages query a collection with size and path filters, sorted
 * newest-modified first. Each row goes through parse and then an extension check. createMedia
 * inserts a new entry and returns its URI, and writeMedia fills that URI with bytes; saveVideo
 * chains the two. API 29+ uses RELATIVE_PATH and IS_PENDING, while older releases create a real
 * file on public storage and then broadcast a media scan for it.
 */
package com.talrivel.video.controllers.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.utils.FileUtils;
import com.utils.IOUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.UriUtils;
import com.utils.VideoResolution;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaContentUtils {
    private static final String TAG = Log.getTag(MediaContentUtils.class);

    public final static Uri AUDIO_CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * Passes DIRECTORY_MOVIES as the subfolder name, so a video lands in the Movies folder chosen
     * by createMedia plus a "Movies" subfolder. The catch covers only IOException; the
     * RuntimeException that createMedia throws for an unknown mime type still escapes to the
     * caller.
     */
    public static boolean saveVideo(File file) {
        try (InputStream inputStream = new FileInputStream(file)) {
            return MediaContentUtils.writeMedia(MediaContentUtils.createMedia(Environment.DIRECTORY_MOVIES, file.getName()), inputStream);
        } catch (IOException ex) {
            Log.e(TAG, ex);
            return false;
        }
    }

    /**
     * File URIs are answered from the path's last segment without touching the resolver. Every
     * other URI goes through Executor.getIfNotExists, given MediaFileProcessor's copied record and
     * a supplier that calls getMediaFile. The method returns null when that yields no MediaFile.
     */
    public static String getName(Uri uri) {
        if (UriUtils.isFile(uri)) return new File(uri.getPath()).getName();
        MediaFile mediaFile = Executor.getIfNotExists(
                        MediaFileProcessor.getMediaFileCopied(uri),
                        () -> getMediaFile(uri));
        return mediaFile != null ? mediaFile.getName() : null;
    }

    /**
     * Returns the first row of a resolver query on the given URI. It returns null when the cursor
     * is null or empty. The URI is passed on to parse so that non-media authorities keep the
     * caller's URI.
     */
    public static MediaFile getMediaFile(Uri uri) {
        if (UriUtils.isFile(uri)) return new MediaFile(new File(uri.getPath()));

        ContentResolver contentResolver = PackageUtils.getContentResolver();
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MIME_TYPE,
        };
        try (Cursor cursor = contentResolver.query(uri,
                projection,
                null,
                null,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return parse(cursor, uri);
            }
        }
        return null;
    }

    /**
     * maxDuration is bound to DURATION >= ?, so it works as a lower bound on length. Width and
     * height must both reach the SD_480p size. When name is non-null, it must also appear anywhere
     * in the path column.
     */
    public static List<MediaFile> getVideos(String name, long maxDuration) {
        ContentResolver contentResolver = PackageUtils.getContentResolver();
        // Both branches target the external video collection; API 29+ builds it through
        // getContentUri("external").
        Uri videoContentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                MediaStore.Video.Media.getContentUri("external") :
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.MIME_TYPE,
        };
        String selection = MediaStore.Video.Media.WIDTH + ">=? AND " +
                MediaStore.Video.Media.HEIGHT + ">=? AND " +
                MediaStore.Video.Media.DURATION + ">=?";
        if (name != null)
            selection += " AND " + getPathColumn() + " LIKE ?";

        // One value is bound to both the WIDTH and the HEIGHT placeholder.
        String size = String.valueOf(VideoResolution.SD_480p.getSize());

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(size);
        selectionArgs.add(size);
        selectionArgs.add(String.valueOf(maxDuration));

        // Wrapped in % so LIKE matches a substring; for example, name "Camera" becomes "%Camera%".
        // Arguments are added in the same order as the placeholders in selection.
        if (name != null)
            selectionArgs.add("%" + name + "%");

        Cursor cursor = null;
        String[] selectionArgsArray = new String[selectionArgs.size()];
        selectionArgs.toArray(selectionArgsArray);
        // The Bundle form of query exists from API 26. Older releases get the same descending
        // DATE_MODIFIED order as a sort string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle bundle = new Bundle();
            bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Video.Media.DATE_MODIFIED});
            bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgsArray);
            cursor = contentResolver.query(videoContentUri, projection, bundle, null);
        } else {
            String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            cursor = contentResolver.query(videoContentUri, projection, selection, selectionArgsArray, sortOrder);
        }

        List<MediaFile> result = new ArrayList<>();
        // The alias exists only so try-with-resources closes the cursor once the rows are read.
        try (Cursor ignore = cursor) {
            while (cursor.moveToNext()) {
                // A null URI makes parse build each row's content URI from its mime type and id.
                MediaFile mediaFile = parse(cursor, null);
                if (filterByMediaFile(mediaFile))
                    result.add(mediaFile);
            }
        }

        return result;
    }

    /**
     * On API 29+, RELATIVE_PATH holds only the folder, such as "Movies/Clips/". Before that, DATA
     * holds the absolute path including the file name, so a name filter also matches file names
     * there.
     */
    private static String getPathColumn() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                MediaStore.Video.Media.RELATIVE_PATH :
                MediaStore.Video.Media.DATA;
    }

    public static List<MediaFile> getImages(String name) {
        Uri imageContentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                MediaStore.Images.Media.getContentUri("external") :
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = PackageUtils.getContentResolver();

        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_MODIFIED
        };
        // Uses strict > comparisons, unlike the >= used for videos, and the path filter is always
        // part of the query.
        String selection = MediaStore.Images.Media.WIDTH + ">? AND " +
                MediaStore.Images.Media.HEIGHT + ">? AND " +
                getPathColumn() + " LIKE ?";
        Point size = ViewUtils.getDisplayViewSize();
        // The larger display side sets the threshold for both dimensions. On a 1080x2340 display,
        // s is "2340", so only images wider and taller than 2340 pixels pass.
        String s = String.valueOf(Math.max(size.x, size.y));
        String[] selectionArgs = new String[]{s, s, "%" + name + "%"};
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle bundle = new Bundle();
            bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_MODIFIED});
            bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            cursor = contentResolver.query(imageContentUri, projection, bundle, null);
        } else {
            cursor = contentResolver.query(imageContentUri, projection, selection, selectionArgs, sortOrder);
        }
        List<MediaFile> result = new ArrayList<>();

        try (Cursor ignore = cursor) {
            while (cursor.moveToNext()) {
                MediaFile mediaFile = parse(cursor, null);
                if (filterByMediaFile(mediaFile))
                    result.add(mediaFile);
            }
        }

        return result;
    }

    /**
     * The mime type picks the category and the extension decides acceptance within it. Audio and
     * all other types are rejected.
     */
    private static boolean filterByMediaFile(MediaFile mediaFile) {
        String extension = FileUtils.getExtension(mediaFile.getName());
        switch (MediaInfo.getMediaType(mediaFile.getMimeType())) {
            case VIDEO:
                return isSupportedVideo(extension);
            case IMAGE:
                return isSupportedImage(extension);
        }
        return false;
    }

    /**
     * Column indexes are looked up by name, so the order of the callers' projections does not
     * matter; the Files column names match the Video and Images columns requested.
     */
    private static MediaFile parse(Cursor cursor, Uri uri) {
        int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int nameColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
        int sizeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
        int mimeType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
        int dateModified = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);

        int id = cursor.getInt(idColumn);
        MediaInfo.MediaType mediaType = MediaInfo.getMediaType(cursor.getString(mimeType));
        Uri contentUri = null;
        // todo need do universal
        if (uri == null || uri.getAuthority().contains("media")) {
            if (mediaType == MediaInfo.MediaType.IMAGE) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaType == MediaInfo.MediaType.VIDEO) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaType == MediaInfo.MediaType.AUDIO) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                // Mime types outside image, video and audio fall back to the generic external
                // Files collection.
                contentUri = MediaStore.Files.getContentUri("external");
            }

            contentUri = ContentUris.withAppendedId(contentUri, id);
        } else {
            contentUri = uri;
        }
        // DATE_MODIFIED is stored in seconds, so it is multiplied by 1000 to get the milliseconds
        // that Date expects.
        return new MediaFile(
                id,
                cursor.getString(nameColumn),
                contentUri.toString(),
                cursor.getLong(sizeColumn),
                cursor.getString(mimeType),
                new Date(cursor.getLong(dateModified) * 1000));
    }

    /**
     * The mime type derived from fileName picks both the collection and the top-level folder. For
     * example, "a.jpg" with externalFolder "App" goes under the Pictures folder plus "/App". Any
     * other mime type throws RuntimeException.
     */
    public static Uri createMedia(String externalFolder, String fileName) {
        // Add a specific media item.
        String mimeType = FileUtils.getMimeType(fileName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, fileName);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        // DATE_ADDED is in seconds, while DATE_TAKEN below is in milliseconds.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

        MediaInfo.MediaType mediaType = MediaInfo.getMediaType(mimeType);
        Uri contentUri;
        String folder;
        if (mediaType == MediaInfo.MediaType.IMAGE) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            folder = Environment.DIRECTORY_PICTURES;
        } else if (mediaType == MediaInfo.MediaType.VIDEO) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            folder = Environment.DIRECTORY_MOVIES;
        } else if (mediaType == MediaInfo.MediaType.AUDIO) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            folder = Environment.DIRECTORY_MUSIC;
        } else {
            throw new RuntimeException("Wrong mimeType");
        }

        Uri uri;
        // On API 29+, the provider places the item from RELATIVE_PATH, and the URI returned by
        // insert is returned as-is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, folder + File.separator + externalFolder);
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            uri = PackageUtils.getContentResolver().insert(contentUri, values);
        } else {
            File rootDir = Environment.getExternalStoragePublicDirectory(folder);
            File subDir = new File(rootDir, externalFolder);
            // The result of mkdirs is ignored, so an existing directory is fine. A failure to
            // create one surfaces as the IOException from createNewFile.
            subDir.mkdirs();
            File videoFile = null;
            try {
                videoFile = new File(subDir, fileName);
                // createNewFile returns false when the file already exists, so reusing a name
                // throws instead of overwriting.
                if (!videoFile.createNewFile()) {
                    throw new RuntimeException("File created wrong, fileName:" + fileName + " dir:" + subDir.getPath());
                }
                // On these releases, the real path is registered through DATA, and writeMedia
                // later reads it back through getAbsolutePath.
                values.put(MediaStore.MediaColumns.DATA, videoFile.getAbsolutePath());
                uri = PackageUtils.getContentResolver().insert(contentUri, values);
            } catch (IOException e) {
                throw new RuntimeException("File created wrong, fileName:" + fileName + " dir:" + subDir.getPath());
            }
        }
        return uri;
    }

    public static boolean writeMedia(Uri uri, InputStream inputStream) {
        return MediaContentUtils.writeMedia(uri, inputStream, null);
    }

    /**
     * Returns true only after the whole stream is written. progressListener may be null, as the
     * two-argument overload passes.
     */
    public static boolean writeMedia(Uri uri, InputStream inputStream, IOUtils.IProgressListener progressListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            // Marks the item pending while bytes are written. The finally block clears the flag on
            // every exit path, including the early returns.
            values.put(MediaStore.Video.Media.IS_PENDING, true);
            PackageUtils.getContentResolver().update(uri, values, null, null);
            try (OutputStream os = PackageUtils.getContentResolver().openOutputStream(uri)) {
                if (!IOUtils.write(inputStream, os, progressListener)) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            } finally {
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, false);
                PackageUtils.getContentResolver().update(uri, values, null, null);
            }
        } else {
            File file;
            try {
                // A null path from getAbsolutePath makes the File constructor throw; the broad
                // catch turns that, and any write error, into false.
                file = new File(getAbsolutePath(uri));
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    if (!IOUtils.write(inputStream, outputStream, progressListener)) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                return false;
            }

            // Reached only after a successful write, so the scanner indexes the finished file.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(file));
            PackageUtils.getAppContext().sendBroadcast(scanIntent);
        }
        return true;
    }

    @Deprecated
    public static String getAbsolutePath(Uri uri) {
        String result = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = PackageUtils.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
            }
        }
        return result;
    }

    /**
     * Matches only the lowercase literals shown; a null ext throws NullPointerException from the
     * string switch.
     */
    public static boolean isSupportedImage(String ext) {
        switch (ext) {
            case "jpg":
            case "jpeg":
                return true;
        }
        return false;
    }

    /**
     * Accepts exactly "mp4", "avi" and "mkv", case-sensitively; filterByMediaFile uses this for
     * video rows.
     */
    public static boolean isSupportedVideo(String ext) {
        switch (ext) {
            case "mp4":
            case "avi":
            case "mkv":
                return true;
        }
        return false;
    }

    /**
     * Accepts exactly "mp3" and "wav", case-sensitively, under the same null rule as the other
     * checks.
     */
    public static boolean isSupportedAudio(String ext) {
        switch (ext) {
            case "mp3":
            case "wav":
                return true;
        }
        return false;
    }
}
