// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.server;

/** Result of p4 info. */
public interface IServerInfo {
    String getServerAddress();
}
