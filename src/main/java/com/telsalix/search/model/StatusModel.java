package com.telsalix.search.model;

/**
 * HTTP-like status (code and message) of a response or of a service check.
 */
public class StatusModel {

    private final int code;
    private final String message;

    public StatusModel(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Plain text, not JSON, e.g. code 404 and message "Not Found" give "404 Not Found".
        return code + " " + message;
    }
}
