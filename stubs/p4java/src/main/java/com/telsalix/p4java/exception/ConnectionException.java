// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.exception;

/** The server cannot be reached or the connection is closed. */
public class ConnectionException extends P4JavaException {
    public ConnectionException(String message) {
        super(message);
    }
}
