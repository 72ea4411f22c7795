// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.exception;

/** The server refused a command; carries the server's message code. */
public class RequestException extends P4JavaException {
    private final int uniqueCode;

    public RequestException(String message) {
        this(message, 0);
    }

    public RequestException(String message, int uniqueCode) {
        super(message);
        this.uniqueCode = uniqueCode;
    }

    public int getUniqueCode() {
        return uniqueCode;
    }
}
