// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/** Options of p4 graph log, which the stand-in does not serve. */
public class GraphCommitLogOptions {
    public void setRepo(String repo) {
    }
}
