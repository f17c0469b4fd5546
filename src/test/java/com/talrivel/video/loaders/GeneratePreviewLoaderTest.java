/*
 * Checks how GeneratePreviewLoader lays out a film's segments, using a film built by FilmFixture.
 * In jam mode, clips start on the music's beats between an opening and an ending logo. One music
 * segment spans the whole film, and the play info is stored with the workspace and reused. In
 * manual mode, clips play back to back for their own lengths, and the music is cut to end with
 * them. Both modes require segments to have no gaps or overlaps.
 */
package com.talrivel.video.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talrivel.video.FilmFixture;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.data.models.custom.SegmentType;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GeneratePreviewLoaderTest {
    private static final float BEAT_SEC = 0.75f; // the bundled "calm" music beats every 0.75 s

    /**
     * Each segment must end at the exact ms the next one starts.
     */
    private static void assertBackToBack(List<MediaSegment> segments) {
        for (int i = 1; i < segments.size(); i++) {
            assertEquals(segments.get(i - 1).getMeasuredBeat().getEndMs(), segments.get(i).getMeasuredBeat().getStartMs());
        }
    }

    @Test
    public void jamModeLaysTheClipsOnTheMusicBeatsAndKeepsThePlayInfo() throws Exception {
        FilmFixture film = new FilmFixture();
        WorkSpace workSpace = film.createWorkSpace();

        MediaPlayInfo info = film.generatePreview(workSpace);

        // The generated play info is the same object the workspace holds.
        assertSame(info, workSpace.getMediaPlayInfo());
        List<MediaSegment> video = info.getVideoSegments();
        assertEquals(SegmentType.FIRST_LOGO, video.get(0).getSegmentType());
        assertEquals(SegmentType.END_LOGO, video.get(video.size() - 1).getSegmentType());
        assertBackToBack(video);
        Set<Uri> used = new HashSet<>();
        for (MediaSegment segment : video) {
            if (segment.getSegmentType() == SegmentType.DEFAULT) {
                // A start of 2.25 s gives 2.25 / 0.75 = 3 beats; any start must be a whole number
                // of beats to within 0.001.
                float beats = segment.getMeasuredBeat().getStart() / BEAT_SEC;
                assertEquals(Math.round(beats), beats, 1e-3f);
                used.add(segment.getMediaInfo().getUri());
            }
        }
        // Every content file appears in some default segment, and no other file does.
        assertEquals(new HashSet<>(film.contents), used);
        // The music plays under the whole film.
        List<MediaSegment> audio = info.getAudioSegments();
        assertEquals(1, audio.size());
        // The single music segment ends where the last video segment ends.
        assertEquals(video.get(video.size() - 1).getMeasuredBeat().getEndMs(), audio.get(0).getMeasuredBeat().getEndMs());

        // Stored with the workspace, and used again while it is valid.
        assertEquals(video.size(), WorkSpaceManager.read(workSpace.getWsFile()).getMediaPlayInfo().getVideoSegments().size());
        // A second call returns the same object rather than a new layout.
        assertSame(info, film.generatePreview(workSpace));
    }

    @Test
    public void manualModePlacesTheClipsBackToBackAndCutsTheMusicToThem() throws Exception {
        FilmFixture film = new FilmFixture();
        WorkSpace workSpace = film.createWorkSpace();
        workSpace.setManualMode(true);

        MediaPlayInfo info = film.generatePreview(workSpace);

        List<MediaSegment> video = info.getVideoSegments();
        assertEquals(4, video.size());
        assertBackToBack(video);
        // Videos play whole, the photo for its preview time, then the ending clip.
        long[] ends = {3000, 6000, 11000, 11000 + FilmFixture.CLIP_DURATION_MS};
        for (int i = 0; i < ends.length; i++) {
            assertEquals(ends[i], video.get(i).getMeasuredBeat().getEndMs());
        }
        assertEquals(SegmentType.END_LOGO, video.get(3).getSegmentType());
        // The music is cut to end with the ending clip.
        assertEquals(ends[3], info.getAudioSegments().get(0).getMeasuredBeat().getEndMs());
        assertTrue(workSpace.isManualMode());
    }
}
