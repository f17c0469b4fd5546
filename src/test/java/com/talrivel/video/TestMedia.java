package com.talrivel.video;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.talrivel.video.data.loaders.AudioTemplatesLoader;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Media files for tests: a video is a file whose metadata is registered with the host's media
 * metadata shadow (the host decodes nothing), a photo is a real JPEG.
 */
public final class TestMedia {

    private TestMedia() {
    }

    public static Uri video(File file, long durationMs, int width, int height) throws IOException {
        Files.write(file.toPath(), new byte[1024]);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        return Uri.fromFile(file);
    }

    public static java.io.File videoFile(File file, long durationMs) throws IOException {
        video(file, durationMs, 128, 128);
        return file;
    }

    public static Uri photo(File file, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    /**
     * A bundled music track, once the templates have loaded (the cloud has none, so the bundled
     * ones come a few seconds after the loader starts).
     */
    public static AudioEffect music(String name) throws InterruptedException {
        AudioTemplatesLoader.getInstance();
        Uri uri = Uri.parse("android.resource://com.talrivel.video/raw/" + name);
        for (int i = 0; i < 100; i++) {
            AudioEffect effect = AudioEffectsManager.findAudioEffect(uri);
            if (effect != null) {
                return effect;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Music not loaded: " + name);
    }
}
