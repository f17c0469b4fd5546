/*
 * Stream and copy helpers that move bytes from a Uri, an asset, a raw resource or an open stream
 * into a local file, plus gzip text helpers and a quiet close and flush. loadResource picks a
 * source by Uri scheme and routes to copyContent, copyAssetFile, copyFile or copyRawFile, each of
 * which opens a stream and hands it to copyToFile. copyToFile and write share one 8192-byte
 * buffered loop with optional progress callbacks spaced by SEND_PROGRESS_DELTA. The copy helpers
 * log IOExceptions and return false rather than throwing, while zip, unzip and
 * getStringFromInputStream let them propagate.
 */
package com.utils;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class IOUtils {
    private static final String TAG = Log.getTag(IOUtils.class);

    private static final int BUFFER_SIZE = 8192;

    private static final String URI_ASSET_PREFIX = "/android_asset/";
    /**
     * At least 524288 bytes (8192 * 64) must be copied between two progress callbacks.
     */
    private static final long SEND_PROGRESS_DELTA = BUFFER_SIZE * 64; // 0.5 MB

    /**
     * Closes without throwing: null is ignored and an IOException is only logged, which lets a
     * finally block close several streams in a row.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    public static void flush(Flushable flushable) {
        try {
            if (flushable != null) {
                flushable.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Writes data gzip-compressed in the platform default charset, overwriting zipFile. The flush
     * inside try pushes buffered characters into the gzip stream before the finally block closes
     * it, and closing writes the gzip trailer.
     */
    public static void zip(File zipFile, String data) throws IOException {
        GZIPOutputStream zs = null;
        BufferedWriter bw = null;
        try {
            zs = new GZIPOutputStream(new FileOutputStream(zipFile));
            bw = new BufferedWriter(new OutputStreamWriter(zs));
            bw.write(data);
            bw.flush();
        } finally {
            close(zs);
            close(bw);
        }
    }

    /**
     * Reads a gzip file back as text in the default charset. readLine strips line terminators, so
     * the lines are joined with no separator between them.
     */
    public static String unzip(File zipFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        GZIPInputStream inputStream = null;
        BufferedReader br = null;
        try {
            inputStream = new GZIPInputStream(new FileInputStream(zipFile));
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            close(inputStream);
            close(br);
        }
        return sb.toString();
    }

    public static boolean isAssetUri(Uri uri) {
        return StringUtils.startsWith(uri.getPath(), URI_ASSET_PREFIX);
    }

    /**
     * Dispatches on the Uri scheme. Content Uris go through the content resolver, and file Uris go
     * to the asset or plain-file copy. An android.resource Uri is copied from its raw resource
     * into a .tmp sibling that is renamed onto targetFile only after a full copy. A missing or
     * other scheme leaves success false.
     */
    public static boolean loadResource(Uri uri, File targetFile) {
        boolean success = false;

        String scheme = uri.getScheme();
        if (StringUtils.isNotEmpty(scheme)) {
            switch (scheme) {
                case ContentResolver.SCHEME_CONTENT:
                    success = IOUtils.copyContent(uri, targetFile);
                    break;
                case ContentResolver.SCHEME_FILE:
                    if (IOUtils.isAssetUri(uri)) {
                        success = IOUtils.copyAssetFile(uri, targetFile);
                    } else {
                        success = IOUtils.copyFile(uri, targetFile);
                    }
                    break;
                case ContentResolver.SCHEME_ANDROID_RESOURCE:
                    File tempFile = FileUtils.getTempFile(targetFile);

                    if (FileUtils.createEmptyFile(tempFile) && IOUtils.copyRawFile(UriUtils.getResourceId(uri), tempFile)) {
                        FileUtils.renameFile(tempFile, targetFile);
                        success = true;
                    }
                    break;
            }
        }
        return success;
    }

    private static boolean copyAssetFile(Uri uri, File targetFile) {
        try {
            List<String> segments = uri.getPathSegments();
            if (segments.size() > 1) {
                String path = StringUtils.join("/", segments.subList(1, segments.size()));

                try (InputStream is = PackageUtils.getResources().getAssets().open(path)) {
                    return copyToFile(is, targetFile);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        return false;
    }

    public static boolean copyContent(Uri uri, File targetFile) {
        try {
            try (InputStream is = PackageUtils.getContentResolver().openInputStream(uri)) {
                return copyToFile(is, targetFile);
            }
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        return false;
    }

    public static boolean copyFile(Uri uri, File targetFile) {
        try {
            String path = uri.getPath();
            if (StringUtils.isNotEmpty(path)) {
                File file = new File(path);

                try (InputStream is = new FileInputStream(file)) {
                    return copyToFile(is, targetFile);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e);
        }

        return false;
    }

    public static boolean copyRawFile(int resId, File targetFile) {
        try (InputStream is = PackageUtils.getResources().openRawResource(resId)) {
            return copyToFile(is, targetFile);
        } catch (IOException e) {
            Log.e(TAG, e);
        }

        return false;
    }

    public static boolean copyToFile(InputStream is, File targetFile) {
        return copyToFile(is, targetFile, null);
    }

    /**
     * Overwrites targetFile and copies is until end of stream; the input stream is not closed here
     * and stays owned by the caller. With a listener, onProgress gets the running total each time
     * at least 524288 bytes have been copied since the last report. With full 8192-byte reads it
     * fires at 524288, 1048576 and so on, and a final partial stretch is not reported.
     */
    public static boolean copyToFile(InputStream is, File targetFile, IProgressListener progressListener) {
        try (FileOutputStream os = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            if (progressListener != null) {
                long totalRead = 0;
                long progress = 0;

                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                    totalRead += read;
                    if (totalRead - progress >= SEND_PROGRESS_DELTA) {
                        progress = totalRead;
                        progressListener.onProgress(totalRead);
                    }
                }
            } else {
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }

            return true;
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        return false;
    }

    /**
     * Decodes the whole stream with the default charset; is.available() only sizes the
     * StringWriter's initial buffer. Closing the reader also closes is.
     */
    public static String getStringFromInputStream(InputStream is) throws IOException {
        char[] buffer = new char[BUFFER_SIZE / 2]; // Char = 2 byte
        try (InputStreamReader in = new InputStreamReader(is, Charset.defaultCharset()); StringWriter out = new StringWriter(is.available())) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            return out.toString();
        }
    }

    /**
     * Same loop and progress rule as copyToFile, but both streams belong to the caller and are
     * neither closed nor flushed here.
     */
    public static boolean write(InputStream is, OutputStream os, IProgressListener progressListener) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int read;
            if (progressListener != null) {
                long totalRead = 0;
                long progress = 0;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                    totalRead += read;
                    if (totalRead - progress >= SEND_PROGRESS_DELTA) {
                        progress = totalRead;
                        progressListener.onProgress(totalRead);
                    }
                }
            } else {
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }

            return true;
        } catch (IOException e) {
            Log.e(TAG, e);
        }
        return false;
    }

    /**
     * Receives the cumulative byte count, not the size of the last chunk.
     */
    public interface IProgressListener {
        void onProgress(long bytesRead);
    }
}
