/*
 * Lifecycle states shared by clips and the player. isPlayingStopped groups IDLE, PAUSED, STOPPED
 * and FINISHED as not running.
 */
package com.talrivel.preview;

public enum PreviewState {
  IDLE,
  PREPARING,
  PREPARED,
  PLAYING,
  PAUSED,
  FINISHED,
  STOPPED,
  ERROR,;

  public boolean isPlaying() {
    return this == PreviewState.PLAYING;
  }

  public boolean isPlayingStopped() {
    switch (this) {
      case IDLE:
      case PAUSED:
      case STOPPED:
      case FINISHED:
        return true;
      default:
        return false;
    }
  }
}
