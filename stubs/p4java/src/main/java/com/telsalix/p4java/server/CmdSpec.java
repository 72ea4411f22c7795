// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.server;

/** Commands called by name; toString() gives the p4 command name. */
public enum CmdSpec {
    CHANGES, DESCRIBE;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
