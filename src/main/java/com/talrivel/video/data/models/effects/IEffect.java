package com.talrivel.video.data.models.effects;

import java.io.Serializable;

/**
 * Something a workspace or a segment applies to the film. Effects are stored with the workspace and
 * passed between screens, so they are Serializable.
 */
public interface IEffect extends Serializable {
}
