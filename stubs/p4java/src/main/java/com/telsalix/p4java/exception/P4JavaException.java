// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.exception;

/** Checked failure of a Perforce operation. */
public class P4JavaException extends Exception {
    public P4JavaException(String message) {
        super(message);
    }

    public P4JavaException(Throwable cause) {
        super(cause);
    }
}
