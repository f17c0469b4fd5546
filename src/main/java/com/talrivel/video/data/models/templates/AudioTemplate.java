package com.talrivel.video.data.models.templates;

import android.net.Uri;

/**
 * A music track as the configuration describes it, e.g.
 * {"id": "calm_1", "name": "Morning", "group": "calm", "groupName": "Calm",
 * "icon": "android.resource://…/drawable/ic_music_calm", "audio": "android.resource://…/raw/music_calm",
 * "beats": "android.resource://…/raw/music_calm_beats"}.
 * A suggestion flow names its tracks by "audio" alone.
 */
public class AudioTemplate {
    private String id;
    private String name;
    private String group;
    private String groupName;
    private Uri icon;
    private Uri audio;
    private Uri beats;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getGroupName() {
        return groupName;
    }

    public Uri getIcon() {
        return icon;
    }

    public Uri getAudio() {
        return audio;
    }

    /**
     * The beats file of the track: a JSON object with the beat times in seconds and the markers.
     */
    public Uri getBeats() {
        return beats;
    }

    @Override
    public String toString() {
        return "AudioTemplate{id=" + id + ", group=" + group + ", audio=" + audio + "}";
    }
}
