package com.talrivel.video.data.models.effects;

import android.net.Uri;

import com.talrivel.video.data.models.templates.Markers;
import com.talrivel.video.data.models.templates.TimeList;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.project.exeptions.HttpErrorException;
import com.utils.ConvertUtils;
import com.utils.IOUtils;
import com.utils.Log;
import com.utils.StringUtils;
import com.utils.audio.AudioFrameInfo;
import com.utils.audio.SoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * The beat times of a music track in seconds, ascending, the last one being the track's end, and
 * its markers. They are read from the track's beats file, a JSON object such as
 * {"beats": [0.5, 1.0, …, 30.0], "markers": {"END_POINTS": [15.0, 30.0]}}, cached in the resources
 * folder. In manual mode the workspace replaces the data with the ends of its clips.
 */
public class Beats implements Serializable {
    private static final String TAG = Log.getTag(Beats.class);
    /**
     * Onsets closer than this to the previous kept one are not separate beats.
     */
    private static final float MIN_BEAT_INTERVAL_SEC = 0.4f;
    private static final float BEAT_VARIANCE = 1.5f;

    private final String beatsUri;
    private TimeList data;
    private Markers markers;

    private static class BeatsInfo {
        TimeList beats;
        Markers markers;
    }

    public Beats(Uri beatsUri) {
        this.beatsUri = beatsUri != null ? beatsUri.toString() : null;
    }

    /**
     * Never null: without data it is an empty list.
     */
    public TimeList getData() {
        if (data == null) {
            data = new TimeList();
        }
        return data;
    }

    public void setData(TimeList data) {
        this.data = data;
    }

    public Markers getMarkers() {
        if (markers == null) {
            markers = new Markers();
        }
        return markers;
    }

    /**
     * Reads the track's beats file, loading it into the resources folder first, and replaces the
     * data and markers with it.
     */
    public void loadBeatsInfo() throws IOException {
        if (StringUtils.isEmpty(beatsUri)) {
            throw new IOException("No beats file");
        }
        File file;
        try {
            file = ResourceLoader.loadResource(Uri.parse(beatsUri), ResourceType.BEATS_RESOURCE);
        } catch (HttpErrorException e) {
            throw new IOException(e.getMessage(), e);
        }
        BeatsInfo info;
        try (InputStream is = new FileInputStream(file)) {
            info = ConvertUtils.getGson().fromJson(IOUtils.getStringFromInputStream(is), BeatsInfo.class);
        } catch (RuntimeException e) {
            throw new IOException("Bad beats file: " + beatsUri, e);
        }
        if (info == null || info.beats == null || info.beats.isEmpty()) {
            throw new IOException("No beats in " + beatsUri);
        }
        data = info.beats;
        markers = info.markers;
    }

    /**
     * Finds the beats in the music itself: the onsets of the decoded track, at least
     * MIN_BEAT_INTERVAL_SEC apart, then the track's end. The markers are cleared.
     */
    public void resolveBeats(Uri audioUri) throws IOException, HttpErrorException, SoundFile.AudioDecodeException {
        File audioFile = ResourceLoader.loadResource(audioUri, ResourceType.AUDIO_RESOURCE);
        SoundFile soundFile = SoundFile.getInstance(Uri.fromFile(audioFile));
        soundFile.decode();

        TimeList beats = new TimeList();
        float last = 0f;
        List<AudioFrameInfo> frames = soundFile.getBeatFrames(BEAT_VARIANCE);
        for (AudioFrameInfo frame : frames) {
            float time = ConvertUtils.usToSec(frame.getPresentationTime());
            if (time - last >= MIN_BEAT_INTERVAL_SEC) {
                beats.add(time);
                last = time;
            }
        }
        float end = ConvertUtils.usToSec(soundFile.getDurationUs());
        if (end > last) {
            beats.add(end);
        }
        Log.i(TAG, "Beats resolved from ", audioUri, ": ", beats.size());
        data = beats;
        markers = null;
    }

    @Override
    public String toString() {
        return "Beats{" + beatsUri + ", count=" + getData().size() + "}";
    }
}
