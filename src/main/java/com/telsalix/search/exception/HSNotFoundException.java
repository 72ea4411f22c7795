package com.telsalix.search.exception;

/**
 * Resource not found
 */
public class HSNotFoundException extends HSException {


    /**
     * Resource not found
     *
     * @param error message
     */
    public HSNotFoundException(String error) {
        // Message is decoded; a plain string is kept verbatim.
        super(error);
    }

    /**
     * Resource not found
     *
     * @param e exception
     */
    public HSNotFoundException(Exception e) {
        // The "hs.notFound" key gets the cause's message as its argument.
        super("hs.notFound^" + e.getLocalizedMessage());
    }
}
