// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.exception;

/** A required value was null. */
public class NullPointerError extends P4JavaError {
    public NullPointerError(String message) {
        super(message);
    }
}
