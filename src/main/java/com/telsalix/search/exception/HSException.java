package com.telsalix.search.exception;

import kong.unirest.HttpResponse;

/**
 * Base exception
 */
public class HSException extends Exception {

    /**
     * Exception
     *
     * @param error message
     */
    public HSException(String error) {
        // Every message is decoded in English. Strings starting with "hs." become translated text;
        // other strings are kept as they are.
        super(Message.decode(error));
    }

    /**
     * Exception
     *
     * @param e exception
     */
    public HSException(Exception e) {
        // The cause's message fills the first argument of the "hs.error" format.
        this("hs.error^" + e.getLocalizedMessage());
    }

    /**
     * Check HTTP response
     *
     * @param response HTTP response
     * @throws HSException on error
     */
    public static void check(HttpResponse<?> response) throws HSException {
        int status = response.getStatus();
        // The status and body are kept in the message so callers can see what the server returned.
        String cause = "Code: " + status + " Response: " + response.getBody().toString();
        // Only 200, 201, 202 and 204 pass. 400 maps to HSRequestException and 401 to
        // HSUnauthorized. Every other code, including other 2xx codes, throws a plain HSException.
        switch (status) {
            case 200:
            case 201:
            case 202:
            case 204:
                // Success.
                break;
            case 400:
                throw new HSRequestException("hs.badRequest^" + cause);
            case 401:
                throw new HSUnauthorized("hs.unauthorized^" + cause);
            default:
                // Unknown error.
                throw new HSException("hs.error^" + cause);
        }
    }
}
