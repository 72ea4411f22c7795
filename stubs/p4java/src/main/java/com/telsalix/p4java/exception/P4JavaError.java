// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.exception;

/** Unchecked internal p4java error. */
public class P4JavaError extends RuntimeException {
    public P4JavaError(String message) {
        super(message);
    }
}
