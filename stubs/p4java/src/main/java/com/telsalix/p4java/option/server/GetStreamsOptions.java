// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/**
 * Options of p4 streams. The stand-in serves the one form called, {@code streams --viewmatch path -F Stream}
 * (streams whose view holds the path); the setters return this for chaining.
 */
public class GetStreamsOptions {
    public GetStreamsOptions setViewmatch(boolean viewmatch) {
        return this;
    }

    public GetStreamsOptions setFields(String fields) {
        return this;
    }
}
