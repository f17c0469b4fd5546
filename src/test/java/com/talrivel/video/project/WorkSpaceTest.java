package com.talrivel.video.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talrivel.video.TestMedia;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.effects.EffectType;
import com.utils.PackageUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WorkSpaceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AudioEffect music;

    @Before
    public void setUp() throws Exception {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        music = TestMedia.music("music_calm");
        // 0.75 s beats up to the track's end at 30 s; end points at 15 and 30 s
        music.getBeats().loadBeatsInfo();
    }

    /**
     * Two photos and a 45 s video: 49 s of media.
     */
    private WorkSpace film() throws Exception {
        return WorkSpaceManager.createWorkSpace(Arrays.asList(
                TestMedia.photo(temp.newFile("a.jpg"), 640, 480),
                TestMedia.photo(temp.newFile("b.jpg"), 640, 480),
                TestMedia.video(temp.newFile("c.mp4"), 45_000, 1280, 720)), music);
    }

    @Test
    public void lengthComesFromTheMediaTheMusicAndTheUser() throws Exception {
        WorkSpace workSpace = film();
        // photos count 2 s each; at 49 s a video keeps about 77% of its length
        assertEquals(38_800, workSpace.getMaxPreviewDurationMs());
        // a preview of 35 to 60 s makes a 30 s film
        assertEquals(30_000, workSpace.getTargetDurationMs());

        workSpace.setUserTargetDurationMs(20_000);
        assertEquals(20_000, workSpace.getTargetDurationMs());
        assertEquals(20_000, workSpace.getAutoDurationMs());

        Uri clip = TestMedia.video(temp.newFile("d.mp4"), 10_000, 1280, 720);
        WorkSpace short_ = WorkSpaceManager.createWorkSpace(Arrays.asList(clip), music);
        // 10 s of video keeps 90%: short previews are kept as they are
        assertEquals(9_000, short_.getTargetDurationMs());
    }

    @Test
    public void suggestedFilmsEndAtAMusicEndPointOrASocialLength() throws Exception {
        WorkSpace workSpace = film();
        workSpace.setCreatedType(WorkSpace.CreatedType.SUGGESTION);

        assertEquals(30f, workSpace.findNearestEndpoint(27f), 0f);
        assertEquals(30f, workSpace.findNearestEndpoint(40f), 0f);
        // no end point within 10 s: 50 s is rounded to a one-minute post
        assertEquals(60f, workSpace.findNearestEndpoint(50f), 0f);
        assertEquals(45f, workSpace.findNearestEndpoint(45f), 0f);
        assertEquals(30_000, workSpace.getAutoDurationMs());
    }

    @Test
    public void switchingModesDropsTheLayoutAndTheUserLength() throws Exception {
        WorkSpace workSpace = film();
        workSpace.setMediaPlayInfo(new MediaPlayInfo());
        workSpace.setUserTargetDurationMs(20_000);

        workSpace.setManualMode(true);
        assertNull(workSpace.getMediaPlayInfo());
        // the music's beats are read again before the next layout
        assertTrue(workSpace.getBeats().getData().isEmpty());
        workSpace.getBeats().loadBeatsInfo();
        assertEquals(30_000, workSpace.getTargetDurationMs());

        // back to music from "no music": a track is picked
        workSpace.addEffect(AudioEffectsManager.findAudioEffect(Uri.parse("android.resource://com.talrivel.video/raw/no_music")));
        assertTrue(workSpace.hasNoMusicEffect());
        workSpace.setManualMode(false);
        AudioEffect picked = workSpace.getEffect(EffectType.AUDIO);
        assertNotEquals("no_music", picked.getGroupId());
    }
}
