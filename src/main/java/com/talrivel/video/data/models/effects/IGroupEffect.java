package com.talrivel.video.data.models.effects;

import java.util.List;

/**
 * A list entry that opens a list of its own.
 */
public interface IGroupEffect extends IBaseEffect {
    List<IBaseEffect> getEffects();

    IBaseEffect getEffect(int index);
}
