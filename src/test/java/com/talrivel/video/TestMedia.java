package com.talrivel.video;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.gson.reflect.TypeToken;
import com.talrivel.video.data.loaders.DefaultTemplateLoader;
import com.talrivel.video.data.models.templates.AudioTemplate;
import com.talrivel.video.data.models.templates.BaseTemplates;
import com.utils.ConvertUtils;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.boxes.AudioSampleEntry;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Media files for tests: a video is a file whose metadata is registered with the host's media
 * metadata shadow (the host decodes nothing), a photo is a real JPEG.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /**
     * The share provider keeps the folders it resolved for the life of the process, while each test
     * has app folders of its own: a test that shares a film forgets the folders of the test before.
     */
    public static void forgetShareProviderFolders() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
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
     * Serves an MP4 file to the host's extractor, which reads no file: each track with its format (an AVC track's
     * SPS and PPS as csd-0 and csd-1) and its samples as the file holds them.
     */
    public static void serve(File mp4) throws IOException {
        try (SeekableByteChannel in = NIOUtils.readableChannel(mp4)) {
            for (AbstractMP4DemuxerTrack track : MP4Demuxer.createRawMP4Demuxer(in).getTracks()) {
                SampleEntry entry = track.getSampleEntries()[0];
                MediaFormat format;
                if (entry instanceof VideoSampleEntry) {
                    format = MediaFormat.createVideoFormat("video/avc", ((VideoSampleEntry) entry).getWidth(), ((VideoSampleEntry) entry).getHeight());
                    AvcCBox avcC = NodeBox.findFirst(entry, AvcCBox.class, "avcC");
                    if (avcC != null) {
                        setCsd(format, avcC);
                    }
                } else {
                    AudioSampleEntry audio = (AudioSampleEntry) entry;
                    format = MediaFormat.createAudioFormat("audio/mp4a-latm", (int) audio.getSampleRate(), audio.getChannelCount());
                }
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4.getPath()), format, samples(track));
            }
        }
    }

    /**
     * Serves the export's temporary files of the film at target to the merge, as they are when the
     * sound's export starts: the video as the muxer wrote it, the sound as an empty track.
     */
    public static void serveExport(File target) {
        try {
            serve(new File(target.getParentFile(), "tmpv_" + target.getName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(target.getParentFile(), "tmpa_" + target.getName()).getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new byte[0]);
    }

    /**
     * An AVC format's SPS and PPS (csd-0, csd-1), in Annex B, from an avcC box.
     */
    public static void setCsd(MediaFormat format, AvcCBox avcC) {
        format.setByteBuffer("csd-0", H264Utils.joinNALUnits(avcC.getSpsList()).flip());
        format.setByteBuffer("csd-1", H264Utils.joinNALUnits(avcC.getPpsList()).flip());
    }

    /**
     * The samples of an MP4 file's track, one after another.
     */
    public static byte[] samples(File mp4, int trackNo) throws IOException {
        try (SeekableByteChannel in = NIOUtils.readableChannel(mp4)) {
            return samples(MP4Demuxer.createRawMP4Demuxer(in).getTracks().get(trackNo));
        }
    }

    private static byte[] samples(AbstractMP4DemuxerTrack track) throws IOException {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
            samples.write(NIOUtils.toArray(packet.getData()));
        }
        return samples.toByteArray();
    }

    /**
     * A bundled music track. The music list is process-wide: when the bundled templates are not in
     * it (not loaded yet, or replaced by another test), they are put in as the loader puts them.
     */
    public static AudioEffect music(String name) {
        Uri uri = Uri.parse("android.resource://com.talrivel.video/raw/" + name);
        if (AudioEffectsManager.findAudioEffect(uri) == null) {
            AudioEffectsManager.setTemplates(ConvertUtils.getGson().fromJson(
                    DefaultTemplateLoader.getInstance().getString("AUDIO_TEMPLATES"),
                    new TypeToken<BaseTemplates<AudioTemplate>>() {}.getType()));
        }
        return AudioEffectsManager.findAudioEffect(uri);
    }
}
