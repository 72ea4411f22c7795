// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.exception;

/** Authentication or permission failure (bad ticket, password or protections). */
public class AccessException extends P4JavaException {
    public AccessException(String message) {
        super(message);
    }
}
