package com.talrivel.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.templates.AudioTemplate;
import com.talrivel.video.loaders.GeneratePreviewLoader;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.utils.ConvertUtils;
import com.utils.PackageUtils;
import com.utils.UriUtils;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * A three-file film project (two 3 s videos and a photo) with the bundled "calm" music, and the
 * media data that Robolectric's MediaExtractor and MediaMetadataRetriever serve for its files (the
 * host reads no real media). The samples are plain bytes, which Robolectric's codecs pass through:
 * each video's sound is 16-bit PCM of one value (CLIP1_SOUND, CLIP2_SOUND, BLANK_SOUND,
 * ENDING_SOUND), so what an AudioTrack plays tells which clip it came from; the music is silence.
 */
public class FilmFixture {
    public static final long VIDEO_DURATION_MS = 3000;
    public static final long CLIP_DURATION_MS = 2000;
    public static final long MUSIC_DURATION_MS = 30000;
    public static final short CLIP1_SOUND = 1000;
    public static final short CLIP2_SOUND = 2000;
    public static final short BLANK_SOUND = 3000;
    public static final short ENDING_SOUND = 4000;

    public final Context context = RuntimeEnvironment.getApplication();
    public final List<Uri> contents;
    public final AudioEffect music;
    /** The SPS and PPS of the bundled blank clip, which the videos' format carries as a device's extractor gives them. */
    private final AvcCBox avcC;

    public FilmFixture() throws IOException {
        PackageUtils.setAppContext(context);
        try (InputStream in = context.getResources().openRawResource(R.raw.blank)) {
            avcC = H264Utils.parseAVCC((VideoSampleEntry) MP4Util.parseMovieChannel(ByteBufferSeekableByteChannel.readFromByteBuffer(
                    ByteBuffer.wrap(in.readAllBytes()))).getVideoTrack().getSampleEntries()[0]);
        }

        File folder = new File(context.getFilesDir(), "camera");
        folder.mkdirs();
        File clip1 = video(new File(folder, "clip1.mp4"), VIDEO_DURATION_MS, CLIP1_SOUND);
        File clip2 = video(new File(folder, "clip2.mp4"), VIDEO_DURATION_MS, CLIP2_SOUND);
        File photo = new File(folder, "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        contents = Arrays.asList(Uri.fromFile(clip1), Uri.fromFile(clip2), Uri.fromFile(photo));

        // The bundled clips and music are read from their copies in the resources folder.
        video(resourceCopy(UriUtils.fromResource(R.raw.blank), ResourceType.VIDEO_RESOURCE), CLIP_DURATION_MS, BLANK_SOUND);
        video(resourceCopy(UriUtils.fromResource(R.raw.ending), ResourceType.VIDEO_RESOURCE), CLIP_DURATION_MS, ENDING_SOUND);
        video(resourceCopy(UriUtils.fromResource(R.raw.ending_portrait), ResourceType.VIDEO_RESOURCE), CLIP_DURATION_MS, ENDING_SOUND);
        // Photos play over the blank clip, opened from the app's resources.
        tracks(DataSource.toDataSource(context, UriUtils.fromResource(R.raw.blank)), BLANK_SOUND);

        AudioTemplate template = ConvertUtils.getGson().fromJson(
                "{\"id\": \"calm_1\", \"name\": \"Calm steps\", \"group\": \"calm\","
                        + " \"audio\": \"android.resource://com.talrivel.video/raw/music_calm\","
                        + " \"beats\": \"android.resource://com.talrivel.video/raw/music_calm_beats\"}",
                AudioTemplate.class);
        music = new AudioEffect(template);
        String musicPath = resourceCopy(music.getAudioUri(), ResourceType.AUDIO_RESOURCE).getPath();
        ShadowMediaMetadataRetriever.addMetadata(musicPath, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(MUSIC_DURATION_MS));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(musicPath),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[8192]);
    }

    public WorkSpace createWorkSpace() {
        return WorkSpaceManager.createWorkSpace(contents, music);
    }

    /**
     * Runs the preview generation on a worker thread, as its loader does, while the main looper
     * (and with it the clock) moves on.
     */
    public MediaPlayInfo generatePreview(WorkSpace workSpace) throws Exception {
        GeneratePreviewLoader loader = new GeneratePreviewLoader(workSpace);
        FutureTask<MediaPlayInfo> task = new FutureTask<>(() -> {
            try {
                return loader.doLoadInBackground();
            } catch (Throwable t) {
                throw new ExecutionException(t);
            }
        });
        new Thread(task, "loader").start();
        idleUntil(task::isDone, 60_000);
        return task.get();
    }

    /**
     * Lets the main looper run as fast as real time passes, for what runs on wall-clock timers,
     * until the condition holds or the time is up.
     */
    public static boolean playUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long start = System.nanoTime();
        long last = start;
        while (!condition.getAsBoolean() && System.nanoTime() - start < timeoutMs * 1_000_000) {
            Thread.sleep(20);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
        return condition.getAsBoolean();
    }

    /**
     * Lets the main looper run (and the clock advance) in steps of 50 ms until the condition holds
     * or the time is up; the other threads run meanwhile.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs && !condition.getAsBoolean(); waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static File resourceCopy(Uri resource, ResourceType type) {
        return ResourceLoader.getResourceFile(resource, type);
    }

    /**
     * Registers a video of the given length with its sound at the file's path.
     */
    private File video(File file, long durationMs, short sound) throws IOException {
        if (file.getName().startsWith("clip")) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[1024]);
            }
        }
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        tracks(DataSource.toDataSource(path), sound);
        return file;
    }

    private void tracks(DataSource source, short sound) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        TestMedia.setCsd(video, avcC);
        ShadowMediaExtractor.addTrack(source, video, new byte[4096]);
        ByteBuffer pcm = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            pcm.putShort(sound);
        }
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), pcm.array());
    }
}
