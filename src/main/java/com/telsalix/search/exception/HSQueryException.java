package com.telsalix.search.exception;

/**
 * Query error
 */
public class HSQueryException extends Exception {

    /**
     * Query error
     *
     * @param reason rejected error
     */
    public HSQueryException(String reason) {
        // Extends Exception directly, so messages skip Message.decode and "hs." keys stay
        // untranslated.
        super(reason);
    }

    /**
     * Query error
     *
     * @param cause rejected error
     */
    public HSQueryException(Throwable cause) {
        // Only the message text is kept; the cause is not chained.
        super(cause.getLocalizedMessage());
    }
}
