package com.telsalix.search.exception;

/**
 * Journal (jnl) exception
 */
public class HSJnlException extends HSException {

    /**
     * Journal (jnl) exception
     *
     * @param error message
     */
    public HSJnlException(String error) {
        super(error);
    }

    /**
     * Journal (jnl) exception
     *
     * @param e exception
     */
    public HSJnlException(Exception e) {
        // Builds the same "hs.error^" key as HSException and passes it to the String constructor.
        this("hs.error^" + e.getLocalizedMessage());
    }
}
