package com.talrivel.video.data.models.effects;

/**
 * The kinds of effect a workspace holds, one of each.
 */
public enum EffectType {
    AUDIO,
    VIDEO_FORMAT,
    VIDEO_QUALITY
}
