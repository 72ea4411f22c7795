// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logging hook of the p4java internals. */
public final class Log {
    private static final Logger LOGGER = LoggerFactory.getLogger(Log.class);

    private Log() {
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }
}
