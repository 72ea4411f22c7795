// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.server;

/** A parsed server URI. */
public interface IServerAddress {
    /** Connection kinds; toString() gives the URI scheme. */
    enum Protocol {
        P4JRPCNTS, P4JRPCNTSSSL, P4JRSHNTS;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    Protocol getProtocol();

    String getHost();

    int getPort();

    boolean isSecure();

    /** @return the rsh command (rsh ports only), else null. */
    String getRsh();
}
