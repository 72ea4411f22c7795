package com.telsalix.search.exception;

/**
 * Request error
 */
public class HSRequestException extends HSException {


    /**
     * Request error
     *
     * @param error message
     */
    public HSRequestException(String error) {
        super(error);
    }

    /**
     * Request error
     *
     * @param e exception
     */
    public HSRequestException(Exception e) {
        // The "hs.badRequest" key gets the cause's message as its argument.
        super("hs.badRequest^" + e.getLocalizedMessage());
    }
}
