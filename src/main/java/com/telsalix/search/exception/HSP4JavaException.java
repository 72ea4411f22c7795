package com.telsalix.search.exception;

/**
 * P4Java error
 */
public class HSP4JavaException extends HSException {

    /**
     * P4Java error
     *
     * @param error message
     */
    public HSP4JavaException(String error) {
        // Message is decoded the same way as in HSException.
        super(error);
    }

    /**
     * P4Java error
     *
     * @param e exception
     */
    public HSP4JavaException(Exception e) {
        // No key prefix is added, so the cause's text is kept as is unless it starts with "hs.".
        super(e.getLocalizedMessage());
    }
}
