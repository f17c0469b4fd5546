package com.talrivel.preview;

/**
 * Plays the music clips. They have no output surface, so only their audio is decoded.
 */
public class AudioPlayer extends MoviePlayer {
}
