package com.telsalix.search.exception;

/**
 * Index exception
 */
public class HSIndexException extends HSException {

    /**
     * Index exception
     *
     * @param error message
     */
    public HSIndexException(String error) {
        // Message is decoded the same way as in HSException.
        super(error);
    }

    /**
     * Index exception
     *
     * @param e exception
     */
    public HSIndexException(Exception e) {
        // Delegates to HSException(Exception), so the message becomes "hs.error^" plus the cause's
        // message.
        super(e);
    }
}
