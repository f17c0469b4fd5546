/*
 * Reads the Google Photos Library endpoint with one shared OkHttpClient and one Gson. getAlbums
 * and getMediaItems wrap a blocking GET in a Single, so the request runs only on subscription and
 * on whatever scheduler the caller chooses. Both send the signed-in account's bearer token through
 * get, and both turn a missing list into an empty one. download is a blocking call that streams an
 * item's file into a new device media entry, registers it with MediaController, and repoints the
 * item at the local MediaFile.
 */
package com.talrivel.video.photos.data;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.photos.library.PhotosLibraryServer;
import com.talrivel.video.R;
import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.photos.domain.entity.Album;
import com.talrivel.video.photos.domain.entity.MediaItem;
import com.talrivel.video.services.MediaController;
import com.utils.PackageUtils;
import com.utils.runnable.ObjRunnable;

import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The user's Google Photos library: albums, the items of an album, and downloads of items into the
 * device's media and the app's library.
 */
public class PhotosRepository {

    private final AccountRepository accountRepository;
    /**
     * A single OkHttpClient serves every call, so all requests share its connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    public PhotosRepository(AccountRepository accountRepository) {
        this.accountRepository = accountRepository;
    }

    public Single<List<Album>> getAlbums() {
        return Single.fromCallable(() -> {
            AlbumsResponse response = get("v1/albums", AlbumsResponse.class);
            // If the response has no albums field, Gson leaves the field null, and an empty list
            // is returned in its place.
            return response.albums != null ? response.albums : new ArrayList<>();
        });
    }

    public Single<List<MediaItem>> getMediaItems(String albumId) {
        return Single.fromCallable(() -> {
            // The album id is URL-encoded so that an id with reserved characters stays a single
            // query value.
            MediaItemsResponse response = get("v1/mediaItems?albumId=" + Uri.encode(albumId), MediaItemsResponse.class);
            return response.mediaItems != null ? response.mediaItems : new ArrayList<>();
        });
    }

    /**
     * Downloads the item's file into the device's media (in the app's folder), adds it to the
     * library and points the item at it. The call is handed to onCall first, so another thread
     * can cancel it; onProgress gets the percent done.
     */
    public void download(MediaItem item, ObjRunnable<Call> onCall, ObjRunnable<Integer> onProgress) throws IOException {
        // The download URL is requested as it is, without the Authorization header that get adds.
        Call call = client.newCall(new Request.Builder().url(item.getDownloadUrl()).build());
        // onCall gets the call before execute blocks, so another thread can cancel it and make
        // execute throw.
        onCall.run(call);
        // try-with-resources closes the response and its body even when one of the IOExceptions
        // below is thrown.
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Download failed: " + response.code());
            }
            // contentLength is -1 when the size is unknown, and progress then stays at 0 until the
            // final 100.
            long length = body.contentLength();
            Uri uri = MediaContentUtils.createMedia(PackageUtils.getString(R.string.app_name), item.getFilename());
            if (!MediaContentUtils.writeMedia(uri, body.byteStream(),
                    bytes -> onProgress.run(length > 0 ? (int) (bytes * 100 / length) : 0))) {
                throw new IOException("Download incomplete: " + item.getFilename());
            }
            MediaController.addFiles(Collections.singletonList(uri));
            MediaFile mediaFile = MediaContentUtils.getMediaFile(uri);
            if (mediaFile == null) {
                throw new IOException("Downloaded file not found: " + uri);
            }
            // 100 is sent only once the file is written, registered and found, so it marks
            // completion even when the size was unknown.
            onProgress.run(100);
            // The item is changed last, so a failure at any earlier step leaves it pointing at its
            // remote file.
            item.setMediaFileLink(mediaFile.getId());
            item.setImagePath(mediaFile.getUri().toString());
        }
    }

    private <T> T get(String path, Class<T> type) throws IOException {
        // The path is appended directly to the endpoint with no separator added, so the endpoint
        // must already end where the path can follow.
        Request request = new Request.Builder()
                .url(PhotosLibraryServer.getInstance(PackageUtils.getAppContext()).getEndpoint() + path)
                .header("Authorization", "Bearer " + accountRepository.getAuthToken())
                .build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Google Photos answered " + response.code());
            }
            // Gson reads the body's stream inside the try, before the response is closed.
            return gson.fromJson(body.charStream(), type);
        }
    }

    /**
     * The field names match the JSON keys through Gson's default naming.
     */
    private static class AlbumsResponse {
        List<Album> albums;
    }

    private static class MediaItemsResponse {
        List<MediaItem> mediaItems;
    }
}
