package com.telsalix.search.exception;

/**
 * HubSearch resource exception
 */
public class HSResourceException extends HSException {


    /**
     * HubSearch resource exception
     *
     * @param error message
     */
    public HSResourceException(String error) {
        // Message is decoded; a plain string is kept verbatim.
        super(error);
    }

    /**
     * HubSearch resource exception
     *
     * @param e exception
     */
    public HSResourceException(Exception e) {
        // The "hs.noResource" key gets the cause's message as its argument. HSException then
        // translates the key.
        super("hs.noResource^" + e.getLocalizedMessage());
    }

}
