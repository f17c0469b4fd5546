package com.talrivel.video.project.exeptions;

/**
 * A workspace that could not be written to its folder.
 */
public class WriteWorkSpaceException extends Exception {
    public WriteWorkSpaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
