package com.talrivel.video.core.exceptions;

/**
 * The film cannot be laid out from the given media and music.
 */
public class VideoMakerException extends Exception {
    public VideoMakerException(String message) {
        super(message);
    }
}
