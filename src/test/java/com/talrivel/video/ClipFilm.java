package com.talrivel.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.MediaSegmentCreator;
import com.talrivel.video.core.SpecialSegmentsInfo;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceManager;
import com.utils.PackageUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * The film that the clip screens' tests open, made the current workspace: two 3 s clips (their
 * files are copies of the bundled placeholder film, a real MP4 that the host's player can read)
 * and a photo on the upbeat music, laid out on its beats.
 */
public class ClipFilm {
    public static final long CLIP_DURATION_MS = 3000;
    public static final long FILM_DURATION_MS = 6000;

    public final Context context = RuntimeEnvironment.getApplication();
    public final WorkSpace workSpace;
    public final List<MediaSegment> segments;
    public final int startingSegments;

    public ClipFilm(File folder) throws Exception {
        PackageUtils.setAppContext(context);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        AudioEffect music = TestMedia.music("music_upbeat");
        music.getBeats().loadBeatsInfo();
        List<Uri> contents = Arrays.asList(clip(new File(folder, "a.mp4")), TestMedia.photo(new File(folder, "b.jpg"), 640, 480),
                clip(new File(folder, "c.mp4")));
        workSpace = WorkSpaceManager.createWorkSpace(contents, music);
        File audio = ResourceLoader.loadResource(music.getAudioUri(), ResourceType.AUDIO_RESOURCE);
        File blank = new File(folder, "blank.mp4");
        File ending = new File(folder, "ending.mp4");
        TestMedia.video(blank, 2000, 128, 128);
        TestMedia.video(ending, 2000, 128, 128);

        MediaPlayInfo info = new MediaPlayInfo();
        info.setAudioSegments(MediaSegmentCreator.createAudioSegments(audio, 0, FILM_DURATION_MS));
        segments = MediaSegmentCreator.createVideoSegments(contents, music.getBeats(), 0, FILM_DURATION_MS, 0, blank, ending);
        info.setVideoSegments(segments);
        workSpace.setMediaPlayInfo(info);
        workSpace.setUserTargetDurationMs(FILM_DURATION_MS);
        startingSegments = SpecialSegmentsInfo.wrap(segments).getStartingSegmentsCount();
        WorkSpaceController.setCurrentWorkSpace(workSpace);
    }

    /**
     * Puts an exported film (the placeholder film) at the workspace's video path.
     */
    public File export() throws IOException {
        File video = workSpace.getVideoFile();
        video.getParentFile().mkdirs();
        try (InputStream in = context.getResources().openRawResource(R.raw.blank)) {
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return video;
    }

    /**
     * A copy of the bundled placeholder film, with its metadata registered for the library.
     */
    private Uri clip(File file) throws IOException {
        try (InputStream in = context.getResources().openRawResource(R.raw.blank)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        TestMedia.video(file, CLIP_DURATION_MS, 128, 128);
        try (InputStream in = context.getResources().openRawResource(R.raw.blank)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The film's layout seeks the clip's key frames with MediaExtractor, which the host serves
        // from registered tracks.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createVideoFormat("video/avc", 128, 128), new byte[4096]);
        return Uri.fromFile(file);
    }

    /**
     * The position the editors are opened with (the count of the film's own segments before it)
     * of the first segment of a video or a photo.
     */
    public int positionOf(boolean video) {
        for (int i = startingSegments; i < segments.size(); i++) {
            MediaSegment segment = segments.get(i);
            if (!segment.getSegmentType().isSpecialType() && (video ? segment.getMediaInfo().isVideo() : segment.getMediaInfo().isImage())) {
                return i - startingSegments;
            }
        }
        throw new AssertionError("No " + (video ? "video" : "photo") + " segment");
    }

    public MediaSegment segmentAt(int position) {
        return segments.get(position + startingSegments);
    }
}
