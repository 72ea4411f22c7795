package com.telsalix.search.exception;

/**
 * Forbidden request error
 */
public class HSForbidden extends HSException {


    /**
     * Forbidden request error
     *
     * @param error message
     */
    public HSForbidden(String error) {
        // Message is decoded; a string without the "hs." prefix is kept verbatim.
        super(error);
    }

    /**
     * Forbidden request error
     *
     * @param e exception
     */
    public HSForbidden(Exception e) {
        // The "hs.forbidden" key gets the cause's message as its argument.
        super("hs.forbidden^" + e.getLocalizedMessage());
    }
}
