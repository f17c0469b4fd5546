package com.talrivel.video.db.entyties;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One remembered use: of an audio effect (kind 0, keyed by its id, when it was first seen) or of a social app
 * (kind 1, keyed by its type name, how often and when it was last used).
 */
public class HistoryInfo extends RealmObject {

    public static final int KIND_AUDIO_EFFECT = 0;
    public static final int KIND_SOCIAL_APP = 1;

    @PrimaryKey
    private String id;
    private int kind;
    private int count;
    private long timeMs;

    public HistoryInfo() {
    }

    public HistoryInfo(String id, int kind, long timeMs) {
        this.id = id;
        this.kind = kind;
        this.timeMs = timeMs;
    }

    public String getId() {
        return id;
    }

    public long getTimeMs() {
        return timeMs;
    }
}
