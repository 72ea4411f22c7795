package com.telsalix.search.exception;

/**
 * Model exception
 */
public class HSModelException extends HSException {

    /**
     * Model exception
     * @param error message
     */
    public HSModelException(String error) {
        // Message is decoded; text not starting with "hs." stays unchanged.
        super(error);
    }
}
