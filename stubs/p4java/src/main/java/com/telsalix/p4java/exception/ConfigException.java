// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.exception;

/** Bad connection configuration (e.g. an unsupported P4PORT). */
public class ConfigException extends P4JavaException {
    public ConfigException(String message) {
        super(message);
    }
}
