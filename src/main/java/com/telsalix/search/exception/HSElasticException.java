package com.telsalix.search.exception;

/**
 * Exception in elastic
 */
public class HSElasticException extends HSException {

    /**
     * Exception in elastic
     *
     * @param error message
     */
    public HSElasticException(String error) {
        // Message is passed on as given; a string starting with "hs." is treated as a translation
        // key.
        super(error);
    }

    /**
     * Exception in elastic
     *
     * @param e exception
     */
    public HSElasticException(Exception e) {
        // The "hs.noElastic" key gets the cause's message as its first format argument.
        super("hs.noElastic^" + e.getLocalizedMessage());
    }
}
