/*
 * Stand-in for the Google Photos Library API server, which cannot be had here. It is a small HTTP
 * server in the app's own process, on the loopback interface at a port the system picks (the
 * endpoint is "http://localhost:<port>/"), and it serves a local folder as a photo library: each
 * sub-folder is an album named after it, and each photo or video in it is a media item. The
 * folder is the "folder" setting of the "google_photos_library" preferences, by default
 * <files dir>/google_photos. The JSON calls take only the access token of the account that the
 * Google sign-in stand-in has signed in.
 *
 *   GET /v1/albums                      {"albums":[{id,title,mediaItemsCount,coverPhotoBaseUrl}]}
 *   GET /v1/mediaItems?albumId=<id>     {"mediaItems":[{id,filename,mimeType,baseUrl,
 *                                          mediaMetadata:{creationTime,width,height}}]}
 *   GET <baseUrl>=d, <baseUrl>=dv       the file's bytes (download)
 *   GET <baseUrl>, <baseUrl>=w..-h..    a picture of the item: the photo itself, or a video's frame
 */
package com.google.photos.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.signin.GoogleSignIn;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PhotosLibraryServer {

    public static final String PREFS = "google_photos_library";
    public static final String KEY_FOLDER = "folder";

    private static PhotosLibraryServer instance;

    private volatile Context context;
    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "PhotosLibraryServer");
        thread.setDaemon(true);
        return thread;
    });

    private PhotosLibraryServer(Context context) throws IOException {
        this.context = context.getApplicationContext();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        workers.execute(this::acceptLoop);
    }

    /**
     * The running server, started on the first call; it serves the library of the app whose
     * context came last.
     */
    public static synchronized PhotosLibraryServer getInstance(Context context) throws IOException {
        if (instance == null) {
            instance = new PhotosLibraryServer(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public String getEndpoint() {
        return "http://localhost:" + serverSocket.getLocalPort() + "/";
    }

    private File getFolder() {
        String folder = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FOLDER, null);
        return folder != null ? new File(folder) : new File(context.getFilesDir(), "google_photos");
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                workers.execute(() -> handle(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            Response response = parts.length < 2 || !"GET".equals(parts[0])
                    ? Response.status(405, "Method Not Allowed")
                    : route(Uri.parse(parts[1]), headers.get("authorization"));
            response.write(s.getOutputStream());
        } catch (Exception e) {
            // The client sees the connection close.
        }
    }

    private Response route(Uri uri, String authorization) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/media/")) {
            return media(path.substring("/media/".length()));
        }
        if (!path.startsWith("/v1/")) {
            return Response.status(404, "Not Found");
        }
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (token == null || !GoogleSignIn.isValidToken(context, token)) {
            return Response.status(401, "Unauthorized");
        }
        if (path.equals("/v1/albums")) {
            return Response.json(albums());
        }
        if (path.equals("/v1/mediaItems")) {
            // An album's items are listed here by GET with an albumId query, while the real API
            // lists an album through POST /v1/mediaItems:search and its GET /v1/mediaItems takes
            // no album.
            File album = resolve(uri.getQueryParameter("albumId"));
            return album != null && album.isDirectory() ? Response.json(mediaItems(album)) : Response.status(404, "Not Found");
        }
        return Response.status(404, "Not Found");
    }

    private JsonObject albums() {
        // Every album goes out in one response with no nextPageToken, while the real albums.list
        // pages its results.
        JsonArray albums = new JsonArray();
        File[] folders = getFolder().listFiles(file -> file.isDirectory() && !file.isHidden());
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                List<File> files = mediaFiles(folder);
                JsonObject album = new JsonObject();
                album.addProperty("id", idOf(folder));
                album.addProperty("title", folder.getName());
                album.addProperty("mediaItemsCount", String.valueOf(files.size()));
                if (!files.isEmpty()) {
                    album.addProperty("coverPhotoBaseUrl", baseUrlOf(files.get(0)));
                }
                albums.add(album);
            }
        }
        JsonObject result = new JsonObject();
        result.add("albums", albums);
        return result;
    }

    private JsonObject mediaItems(File album) {
        JsonArray items = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (File file : mediaFiles(album)) {
            int[] size = sizeOf(file);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("creationTime", format.format(new Date(file.lastModified())));
            metadata.addProperty("width", String.valueOf(size[0]));
            metadata.addProperty("height", String.valueOf(size[1]));
            JsonObject item = new JsonObject();
            item.addProperty("id", idOf(file));
            item.addProperty("filename", file.getName());
            item.addProperty("mimeType", mimeTypeOf(file));
            item.addProperty("baseUrl", baseUrlOf(file));
            item.add("mediaMetadata", metadata);
            items.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("mediaItems", items);
        return result;
    }

    /**
     * "<id>=d" and "<id>=dv" give the bytes; anything else after "=" (or nothing) a picture.
     */
    private Response media(String idAndOptions) throws IOException {
        int equals = idAndOptions.indexOf('=');
        String id = equals >= 0 ? idAndOptions.substring(0, equals) : idAndOptions;
        String options = equals >= 0 ? idAndOptions.substring(equals + 1) : "";
        File file = resolve(id);
        if (file == null || !file.isFile() || mimeTypeOf(file) == null) {
            return Response.status(404, "Not Found");
        }
        // Size options such as =w..-h.. are ignored here: a photo is sent at full size and a video
        // frame unscaled, while the real API scales the picture to the requested bounds.
        if (options.equals("d") || options.equals("dv") || mimeTypeOf(file).startsWith("image/")) {
            return Response.file(file, mimeTypeOf(file));
        }
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            // No frame can be had from this video.
        } finally {
            retriever.release();
        }
        if (frame == null) {
            return Response.status(404, "Not Found");
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return new Response(200, "OK", "image/jpeg", jpeg.size(), new ByteArrayInputStream(jpeg.toByteArray()));
    }

    private List<File> mediaFiles(File album) {
        List<File> result = new ArrayList<>();
        File[] files = album.listFiles(file -> file.isFile() && !file.isHidden() && mimeTypeOf(file) != null);
        if (files != null) {
            Arrays.sort(files);
            result.addAll(Arrays.asList(files));
        }
        return result;
    }

    /**
     * image/* or video/*, else null.
     */
    private static String mimeTypeOf(File file) {
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        return mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/")) ? mimeType : null;
    }

    private static int[] sizeOf(File file) {
        if (mimeTypeOf(file).startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return new int[]{parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))};
        } catch (RuntimeException e) {
            return new int[]{0, 0};
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing held.
            }
        }
    }

    private static int parse(String value) {
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String baseUrlOf(File file) {
        return getEndpoint() + "media/" + idOf(file);
    }

    /**
     * The path below the library folder, in URL-safe Base64.
     */
    private String idOf(File file) {
        String relative = getFolder().toURI().relativize(file.toURI()).getPath();
        if (relative.endsWith("/")) {
            relative = relative.substring(0, relative.length() - 1);
        }
        return Base64.encodeToString(relative.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The file or folder of an id, if it lies inside the library folder.
     */
    private File resolve(String id) throws IOException {
        if (id == null || id.isEmpty()) {
            return null;
        }
        String relative;
        try {
            relative = new String(Base64.decode(id, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        File root = getFolder().getCanonicalFile();
        File file = new File(root, relative).getCanonicalFile();
        return file.getPath().startsWith(root.getPath() + File.separator) && file.exists() ? file : null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = line.length();
                return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
            }
            line.append((char) c);
        }
        return line.length() > 0 ? line.toString() : null;
    }

    private static final class Response {
        private final int code;
        private final String reason;
        private final String contentType;
        private final long length;
        private final InputStream body;

        Response(int code, String reason, String contentType, long length, InputStream body) {
            this.code = code;
            this.reason = reason;
            this.contentType = contentType;
            this.length = length;
            this.body = body;
        }

        static Response status(int code, String reason) {
            byte[] text = reason.getBytes(StandardCharsets.UTF_8);
            return new Response(code, reason, "text/plain", text.length, new ByteArrayInputStream(text));
        }

        static Response json(JsonObject json) {
            byte[] text = json.toString().getBytes(StandardCharsets.UTF_8);
            return new Response(200, "OK", "application/json; charset=utf-8", text.length, new ByteArrayInputStream(text));
        }

        static Response file(File file, String mimeType) throws IOException {
            return new Response(200, "OK", mimeType, file.length(), new FileInputStream(file));
        }

        void write(OutputStream out) throws IOException {
            try (InputStream in = body) {
                String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                        + "Content-Type: " + contentType + "\r\n"
                        + "Content-Length: " + length + "\r\n"
                        + "Connection: close\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                byte[] buffer = new byte[64 * 1024];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        }
    }
}
