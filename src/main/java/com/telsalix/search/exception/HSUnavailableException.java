package com.telsalix.search.exception;

/**
 * Resource unavailable
 */
public class HSUnavailableException extends HSException {


    /**
     * Resource unavailable
     *
     * @param error message
     */
    public HSUnavailableException(String error) {
        super(error);
    }

    /**
     * Resource unavailable
     *
     * @param e exception
     */
    public HSUnavailableException(Exception e) {
        // The "hs.unavailable" key gets the cause's message as its argument.
        super("hs.unavailable^" + e.getLocalizedMessage());
    }
}
