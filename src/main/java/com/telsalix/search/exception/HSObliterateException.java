package com.telsalix.search.exception;

/**
 * Obliterate exception
 */
public class HSObliterateException extends HSException {

    /**
     * Obliterate exception
     *
     * @param error message
     */
    public HSObliterateException(String error) {
        // Message is decoded; text not starting with "hs." stays unchanged.
        super(error);
    }
}
