/*
 * Lays out a film of two videos and a photo to beat-synced music, writes the workspace with
 * WorkSpaceManager and reads it back from its file. It then checks what survives the round trip:
 * the aspect ratio and its user flag, the target length, the beats, every video segment's content
 * hash, and the music segment's start and fade.
 */
package com.talrivel.video.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talrivel.video.TestMedia;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.MediaSegmentCreator;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.data.models.effects.SmoothEndVolumeInterpolator;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.utils.PackageUtils;
import com.utils.VideoAspectRatio;
import com.talrivel.video.data.models.effects.VideoFormatEffect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkSpaceManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void laidOutFilmSurvivesTheWorkspaceFile() throws Exception {
        // The app context is set first, since TestMedia and ResourceLoader run after it.
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        AudioEffect music = TestMedia.music("music_upbeat");
        // Beats are loaded before the layout because createVideoSegments takes them.
        music.getBeats().loadBeatsInfo();
        List<Uri> contents = Arrays.asList(
                TestMedia.video(temp.newFile("a.mp4"), 12_000, 1280, 720),
                TestMedia.photo(temp.newFile("b.jpg"), 640, 480),
                TestMedia.video(temp.newFile("c.mp4"), 9_000, 1280, 720));
        WorkSpace workSpace = WorkSpaceManager.createWorkSpace(contents, music, new VideoFormatEffect(VideoAspectRatio.ASPECT_RATIO_9x16, true));
        // The music's local file, from which the audio segments are cut.
        File audio = ResourceLoader.loadResource(music.getAudioUri(), ResourceType.AUDIO_RESOURCE);
        File blank = new File(temp.getRoot(), "blank.mp4");
        File ending = new File(temp.getRoot(), "ending.mp4");
        // The blank and ending clips get different sizes, so a swap between them would show in the
        // hashes.
        TestMedia.video(blank, 2000, 128, 128);
        TestMedia.video(ending, 2000, 144, 256);

        MediaPlayInfo info = new MediaPlayInfo();
        info.setAudioSegments(MediaSegmentCreator.createAudioSegments(audio, 1500, 12_000));
        List<MediaSegment> video = MediaSegmentCreator.createVideoSegments(contents, music.getBeats(), 1500, 12_000, 0, blank, ending);
        // Non-default speed and volume on the second segment check that effect settings are
        // written too.
        video.get(1).getSpeedEffect().setSpeedRate(1.5f);
        video.get(1).getVolumeEffect().setVolume(0.5f);
        info.setVideoSegments(video);
        workSpace.setMediaPlayInfo(info);
        workSpace.setUserTargetDurationMs(12_000);

        WorkSpaceManager.write(workSpace);
        WorkSpace read = WorkSpaceManager.read(workSpace.getWsFile());

        assertEquals(VideoAspectRatio.ASPECT_RATIO_9x16, read.getVideoAspectRatio());
        assertTrue(read.getVideoFormatEffect().isFromUser());
        assertEquals(12_000, read.getTargetDurationMs());
        assertEquals(music.getBeats().getData(), ((AudioEffect) read.getEffect(EffectType.AUDIO)).getBeats().getData());
        List<MediaSegment> readVideo = read.getMediaPlayInfo().getVideoSegments();
        assertEquals(video.size(), readVideo.size());
        for (int i = 0; i < video.size(); i++) {
            // the source end is worked out on first use
            video.get(i).getSourceEndUs();
            readVideo.get(i).getSourceEndUs();
            // The failure message names the index and the segment whose hash differs.
            assertEquals(i + ": " + video.get(i), video.get(i).contentHash(), readVideo.get(i).contentHash());
        }
        // A tolerance of zero demands the exact float back.
        assertEquals(1.5f, readVideo.get(1).getSpeedEffect().getSpeedRate(), 0f);
        MediaSegment music_ = read.getMediaPlayInfo().getAudioSegments().get(0);
        assertEquals(1_500_000, music_.getSourceStartUs());
        // the music fades out over the film's last second
        assertTrue(music_.getVolumeEffect().getInterpolator() instanceof SmoothEndVolumeInterpolator);
        // At 11.5 s, halfway through the last second of a 12 s film, the volume is at half.
        assertEquals(0.5f, music_.getVolumeEffect().getInterpolator().getInterpolation(11.5f), 0.001f);
    }
}
