package com.telsalix.search.exception;

/**
 * Unauthorized request error
 */
public class HSUnauthorized extends HSException {


    /**
     * Unauthorized request error
     *
     * @param error message
     */
    public HSUnauthorized(String error) {
        super(error);
    }

    /**
     * Unauthorized request error
     *
     * @param e exception
     */
    public HSUnauthorized(Exception e) {
        // The "hs.unauthorized" key gets the cause's message as its argument.
        super("hs.unauthorized^" + e.getLocalizedMessage());
    }
}
