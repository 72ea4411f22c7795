// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.exception;

/** The server refused a command. */
public class RequestException extends P4JavaException {
    public RequestException(String message) {
        super(message);
    }

    /** @return the server's message code: 0, as the stand-in's messages carry none. */
    public int getUniqueCode() {
        // Always 0 in this stub, whereas p4java returns the server's message code.
        return 0;
    }
}
