/*
 * Checks that SuggestionConvertFactory turns a Suggestion into a workspace that keeps the
 * suggestion's flow id, name, media and music. The suggestion is built by hand from a portrait
 * video and a portrait photo made by TestMedia. Its audio URI is taken from a prepared music
 * effect. The factory delivers the workspace through a callback into a blocking queue. The test
 * then reads the workspace back from its file and compares each field.
 */
package com.talrivel.video.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import com.talrivel.video.TestMedia;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.utils.PackageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SuggestionConvertFactoryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void suggestionBecomesAProjectWithItsMusic() throws Exception {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        AudioEffect upbeat = TestMedia.music("music_upbeat");
        File first = temp.newFile("party.mp4");
        File second = temp.newFile("cake.jpg");
        // A 9 s portrait video at 1080×1920, and a 720×1280 photo below.
        Uri firstUri = TestMedia.video(first, 9000, 1080, 1920);
        Uri secondUri = TestMedia.photo(second, 720, 1280);
        Suggestion suggestion = new Suggestion();
        suggestion.setFlowId("recent_days");
        suggestion.setName("Recent days");
        // Contents are given as MediaFiles built from the Files, but checked later against the
        // URIs TestMedia returned for them, in the same order.
        suggestion.setContents(Arrays.asList(new MediaFile(first), new MediaFile(second)));
        suggestion.setThumbnailUri(firstUri);
        // Only the audio URI is set; the workspace's audio effect must still equal the full upbeat
        // effect.
        suggestion.setAudioUri(upbeat.getAudioUri());

        LinkedBlockingQueue<WorkSpace> created = new LinkedBlockingQueue<>();
        SuggestionConvertFactory.convert(suggestion, created::add);
        // Waits up to 10 s for the callback; a timeout leaves null and fails the next check.
        WorkSpace workSpace = created.poll(10, TimeUnit.SECONDS);

        assertNotNull(workSpace);
        WorkSpace read = WorkSpaceManager.read(workSpace.getWsFile());
        assertEquals(WorkSpace.CreatedType.SUGGESTION, read.getCreatedType());
        assertEquals("recent_days", read.getFlowId());
        assertEquals("Recent days", read.getName());
        // Media order follows the suggestion's contents.
        assertEquals(Arrays.asList(firstUri, secondUri), read.getContents());
        assertEquals(upbeat, read.getEffect(EffectType.AUDIO));
    }
}
