package com.talrivel.video.data.models.effects;

/**
 * A list entry that applies an effect when chosen.
 */
public interface IItemEffect extends IBaseEffect {
    IEffect getEffect();
}
