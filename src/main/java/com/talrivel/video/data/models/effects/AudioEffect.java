package com.talrivel.video.data.models.effects;

import android.net.Uri;

import com.talrivel.video.data.models.templates.AudioTemplate;
import com.utils.StringUtils;

import java.util.Objects;

/**
 * A music track that a workspace plays under its film: the track's audio, its beats and its place in
 * the music list. It is its own list entry. Tracks are equal when their audio is the same.
 */
public class AudioEffect implements IEffect, IItemEffect {
    private String id;
    private String name;
    private String groupId;
    private String audioUri;
    private String iconUri;
    private Beats beats;
    private transient boolean selected;
    /**
     * When the user first saw the track in a list; 0 while never seen.
     */
    private transient long seenTimeMs;

    public AudioEffect(AudioTemplate template) {
        this.id = template.getId();
        this.name = template.getName();
        this.groupId = template.getGroup();
        this.audioUri = template.getAudio() != null ? template.getAudio().toString() : null;
        this.iconUri = template.getIcon() != null ? template.getIcon().toString() : null;
        this.beats = new Beats(template.getBeats());
    }

    @Override
    public IEffect getEffect() {
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }

    public Uri getAudioUri() {
        return StringUtils.isNotEmpty(audioUri) ? Uri.parse(audioUri) : null;
    }

    public Beats getBeats() {
        if (beats == null) {
            beats = new Beats(null);
        }
        return beats;
    }

    public long getSeenTimeMs() {
        return seenTimeMs;
    }

    public void setSeenTimeMs(long seenTimeMs) {
        this.seenTimeMs = seenTimeMs;
    }

    /**
     * A track the user has not seen in a list yet.
     */
    public boolean isNewEffect() {
        return seenTimeMs == 0;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getInfo() {
        return null;
    }

    @Override
    public Uri getIcon() {
        return StringUtils.isNotEmpty(iconUri) ? Uri.parse(iconUri) : null;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(audioUri, ((AudioEffect) o).audioUri);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(audioUri);
    }

    @Override
    public String toString() {
        return "AudioEffect{id=" + id + ", group=" + groupId + ", audio=" + audioUri + "}";
    }
}
