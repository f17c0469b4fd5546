/*
 * Robolectric tests of laying clips on music beats. createMeasuredBeats turns beat times in
 * seconds into millisecond spans within a window of the track. getVideoSegments places generated
 * test clips on half-second beats between a logo segment and an ending segment.
 * resizeVideoSegmentsByDuration cuts the result to a shorter length.
 */
package com.talrivel.video.core.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talrivel.video.TestMedia;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.SpecialSegmentsInfo;
import com.talrivel.video.core.exceptions.VideoMakerException;
import com.talrivel.video.core.mapping.MediaInfoMapper;
import com.talrivel.video.data.models.custom.SegmentType;
import com.talrivel.video.data.models.effects.Beats;
import com.talrivel.video.data.models.templates.TimeList;
import com.utils.PackageUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VideoSegmentProcessorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Beat times are in seconds; called with no arguments, it yields an empty time list.
     */
    private static Beats beats(float... times) {
        TimeList data = new TimeList();
        for (float time : times) data.add(time);
        Beats beats = new Beats(null);
        beats.setData(data);
        return beats;
    }

    /**
     * Beats every half second for 30 s.
     */
    private static Beats halfSeconds() {
        float[] times = new float[60];
        // Times 0.5, 1.0, up to 30.0 s.
        for (int i = 0; i < times.length; i++) times[i] = 0.5f * (i + 1);
        return beats(times);
    }

    /**
     * Renders spans as "start-end" pairs in milliseconds, separated by spaces.
     */
    private static String spans(List<MeasuredBeat> beats) {
        StringBuilder text = new StringBuilder();
        for (MeasuredBeat beat : beats) text.append(beat.getStartMs()).append('-').append(beat.getEndMs()).append(' ');
        return text.toString().trim();
    }

    @Test
    public void beatsBecomeSpansOfTheFilm() {
        // Over 2000 ms, the beat at 3 s is past the end, so the last span runs from the 1.2 s beat
        // to the 2000 ms limit.
        assertEquals("0-500 500-1200 1200-2000",
                spans(VideoSegmentProcessor.createMeasuredBeats(beats(0.5f, 1.2f, 3f), 0, 2000)));

        // music from 1 s: the beat at 1.2 s is too close to the start and is merged into the first span
        assertEquals("0-800 800-1400",
                spans(VideoSegmentProcessor.createMeasuredBeats(beats(0.6f, 1.2f, 1.8f, 2.4f, 3f), 1000, 1400)));

        // more clips than beats: the longest spans are halved
        assertEquals("0-1000 1000-2000 2000-2500",
                spans(VideoSegmentProcessor.createMeasuredBeats(beats(2f, 2.5f), 0, 2500, 3)));
    }

    private SpecialSegmentsInfo specials() throws Exception {
        // Three 2 s videos, passed in the order logo, blank, ending.
        return new SpecialSegmentsInfo(
                MediaInfoMapper.createMediaInfo(TestMedia.videoFile(temp.newFile("logo.mp4"), 2000)),
                MediaInfoMapper.createMediaInfo(TestMedia.videoFile(temp.newFile("blank.mp4"), 2000)),
                MediaInfoMapper.createMediaInfo(TestMedia.videoFile(temp.newFile("ending.mp4"), 2000)));
    }

    private List<MediaInfo> media() throws Exception {
        // An 8 s video, a photo and a 6 s video, so the result mixes both media kinds.
        List<Uri> uris = Arrays.asList(
                TestMedia.video(temp.newFile("a.mp4"), 8000, 1280, 720),
                TestMedia.photo(temp.newFile("b.jpg"), 640, 480),
                TestMedia.video(temp.newFile("c.mp4"), 6000, 1280, 720));
        return MediaInfoMapper.createMediaInfos(uris);
    }

    @Test
    public void clipsAreLaidOnTheBeatsBetweenLogoAndEnding() throws Exception {
        List<MediaSegment> segments = VideoSegmentProcessor.getVideoSegments(media(), halfSeconds(), 0, 10_000, specials());

        MediaSegment logo = segments.get(0);
        assertEquals(SegmentType.FIRST_LOGO, logo.getSegmentType());
        assertEquals(new MeasuredBeat(0f, 0.2f), logo.getMeasuredBeat());
        MediaSegment ending = segments.get(segments.size() - 1);
        assertEquals(SegmentType.END_LOGO, ending.getSegmentType());
        // the clips fill the time before the ending
        assertEquals(8000, ending.getMeasuredBeat().getStartMs());
        assertEquals(10_000, ending.getMeasuredBeat().getEndMs());

        Set<Uri> used = new HashSet<>();
        for (int i = 1; i < segments.size(); i++) {
            // Each segment starts at the previous one's end in microseconds, so the laid-out film
            // has no gaps or overlaps.
            assertEquals(segments.get(i - 1).getEndUs(), segments.get(i).getStartUs());
            if (segments.get(i).getSegmentType() == SegmentType.DEFAULT) {
                used.add(segments.get(i).getMediaInfo().getUri());
            }
        }
        // All three inputs appear in DEFAULT segments.
        assertEquals(3, used.size());
    }

    @Test(expected = VideoMakerException.class)
    public void musicWithoutBeatsCannotBeLaidOut() throws Exception {
        // An empty beat list is expected to throw rather than return segments.
        VideoSegmentProcessor.getVideoSegments(media(), beats(), 0, 10_000, specials());
    }

    @Test
    public void shorteningKeepsTheEndingAtTheEnd() throws Exception {
        MediaPlayInfo info = new MediaPlayInfo();
        info.setVideoSegments(VideoSegmentProcessor.getVideoSegments(media(), halfSeconds(), 0, 10_000, specials()));

        VideoSegmentProcessor.resizeVideoSegmentsByDuration(info, 6000);

        List<MediaSegment> segments = info.getVideoSegments();
        MediaSegment ending = segments.get(segments.size() - 1);
        assertEquals(SegmentType.END_LOGO, ending.getSegmentType());
        // Cut from 10 000 to 6000 ms, the ending keeps its 2000 ms length and moves to start at
        // 4000.
        assertEquals(4000, ending.getMeasuredBeat().getStartMs());
        assertEquals(6000, ending.getMeasuredBeat().getEndMs());
        assertEquals(SegmentType.FIRST_LOGO, segments.get(0).getSegmentType());
        assertTrue(info.checkVideoSegments());
    }
}
