// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.server;

/** A Perforce server connection; the commands are on {@code NtsServerImpl}. */
public interface IServer {
}
