/*
 * Checks that CreateProjectFactory builds a workspace from picked media, writes it to a file, and
 * reads it back unchanged. The picked media are two landscape videos and a portrait photo, made by
 * TestMedia in a temporary folder. The factory reports its result through a callback, so the test
 * hands it a blocking queue and waits on it. The read-back workspace is then checked for its
 * contents, origin, music, and an aspect ratio that the user did not choose.
 */
package com.talrivel.video.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talrivel.video.TestMedia;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.utils.PackageUtils;
import com.utils.VideoAspectRatio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CreateProjectFactoryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void projectOfPickedFilesIsWrittenAndReadBack() throws Exception {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        // Prepares the music track before the factory runs; the returned effect is not kept, since
        // later checks only compare the written and read music.
        TestMedia.music("music_calm");
        // Sizes 1920×1080, 480×640 and 1280×720: two landscape, one portrait.
        List<Uri> picked = Arrays.asList(
                TestMedia.video(temp.newFile("beach.mp4"), 8000, 1920, 1080),
                TestMedia.photo(temp.newFile("sunset.jpg"), 480, 640),
                TestMedia.video(temp.newFile("waves.mp4"), 6000, 1280, 720));

        LinkedBlockingQueue<WorkSpace> created = new LinkedBlockingQueue<>();
        // The callback may run on another thread, so it puts the result on a queue that the test
        // thread waits on.
        CreateProjectFactory.newInstance(picked, created::add);
        // Waits up to 10 s; on timeout poll returns null, and assertNotNull fails.
        WorkSpace workSpace = created.poll(10, TimeUnit.SECONDS);

        assertNotNull(workSpace);
        assertTrue(workSpace.getWsFile().isFile());
        // a new film stays hidden until it is made or kept as a draft
        assertTrue(workSpace.isHidden());
        WorkSpace read = WorkSpaceManager.read(workSpace.getWsFile());
        // The workspace read from its file must equal the one the factory returned.
        assertEquals(workSpace, read);
        assertEquals(picked, read.getContents());
        assertEquals(WorkSpace.CreatedType.USER, read.getCreatedType());
        AudioEffect music = read.getEffect(EffectType.AUDIO);
        assertEquals(workSpace.getEffect(EffectType.AUDIO), music);
        assertFalse(read.hasNoMusicEffect());
        // two of the three files are landscape
        assertEquals(VideoAspectRatio.ASPECT_RATIO_16x9, read.getVideoAspectRatio());
        // The aspect ratio was derived from the media, not set by the user.
        assertFalse(read.getVideoFormatEffect().isFromUser());
    }
}
