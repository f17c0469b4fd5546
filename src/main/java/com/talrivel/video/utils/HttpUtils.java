/*
 * Downloads a URL into a file with OkHttp and posts progress events keyed by the destination
 * file's Uri. Bytes go to a temporary file that is renamed onto the target only after a complete
 * copy, and the temporary path is deleted on every exit. The result is false when offline, when
 * the length is unknown, when the copy fails, or on most errors. An unsuccessful HTTP status is
 * reported to analytics, logged and rethrown as HttpErrorException.
 */
package com.talrivel.video.utils;

import android.net.Uri;

import com.talrivel.video.consts.FA;
import com.talrivel.video.managers.AnalyticsManager;
import com.talrivel.video.progress.ProgressEvent;
import com.talrivel.video.project.exeptions.HttpErrorException;
import com.utils.FileUtils;
import com.utils.IOUtils;
import com.utils.Log;
import com.utils.executor.EventsController;
import com.utils.executor.SuspendValue;

import java.io.BufferedInputStream;
import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtils {
    private static final String TAG = Log.getTag(HttpUtils.class);

    /**
     * Every download takes its client from this holder, which is supplied by OkHttpClient's
     * no-argument constructor.
     */
    private static final SuspendValue<OkHttpClient> httpClient = new SuspendValue<>(OkHttpClient::new);

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";

    public static boolean downloadFile(Uri uri, File file) throws HttpErrorException {
        // When ConnectUtils reports offline, no request is made and no exception is thrown.
        if (!ConnectUtils.isConnected()) {
            return false;
        }
        File tmpFile = FileUtils.getTempFile(file);
        try {
            Request request = new Request.Builder().url(uri.toString()).build();
            // execute() blocks until headers arrive, so callers must be off the Android main
            // thread.
            Response response = httpClient.get().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                // Thrown inside the try, so the catch below records it to analytics and logs it
                // before rethrowing it.
                throw new HttpErrorException(response.code(), response.message());
            }
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                try {
                    BufferedInputStream inputStream = new BufferedInputStream(responseBody.byteStream());
                    try {
                        FileUtils.createEmptyFile(tmpFile);
                        final long responseLength = responseBody.contentLength();
                        // A length of -1 (for example chunked responses) returns false. Both
                        // finally blocks close the streams, and the outer one deletes the
                        // temporary file.
                        if (responseLength < 0) {
                            return false;
                        }
                        final Uri operationUri = Uri.fromFile(file);
                        // Progress events name the destination file's Uri, not the source URL, and
                        // carry bytes copied so far against the total.
                        if (IOUtils.copyToFile(inputStream, tmpFile, progress -> sendProgress(operationUri, progress, responseLength))) {
                            FileUtils.renameFile(tmpFile, file);
                            // Reports completion as total of total after the rename.
                            sendProgress(operationUri, responseLength, responseLength);
                            return true;
                        }
                    } finally {
                        IOUtils.close(inputStream);
                    }
                } finally {
                    IOUtils.close(responseBody);
                }
            }
        } catch (Throwable e) {
            AnalyticsManager.sendFa("Errors", FA.Errors.EXCEPTION_DOWNLOAD.as(e));
            Log.e(TAG, e);
            if (e instanceof HttpErrorException) {
                throw (HttpErrorException) e;
            }
        } finally {
            // Runs on success, failure and early return alike, so partial data never stays at the
            // temporary path.
            FileUtils.deleteFile(tmpFile);
        }
        return false;
    }

    private static void sendProgress(Uri uri, long p, long total) {
        // ProgressEvent takes ints, so byte counts are narrowed and stay exact only up to
        // 2147483647.
        EventsController.sendEvent(new ProgressEvent(uri, (int) p, (int) total));
    }

}
