package com.talrivel.video.project.exeptions;

/**
 * A workspace file that is missing, empty or cannot be unzipped and parsed.
 */
public class ReadWorkSpaceException extends Exception {
    public ReadWorkSpaceException(String message) {
        super(message);
    }
}
