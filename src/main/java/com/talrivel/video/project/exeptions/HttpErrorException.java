package com.talrivel.video.project.exeptions;

/**
 * A download that the server answered with an unsuccessful HTTP status. It is not an IOException,
 * so callers can tell a server refusal from a lost connection.
 */
public class HttpErrorException extends Exception {
    private final int code;

    public HttpErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
