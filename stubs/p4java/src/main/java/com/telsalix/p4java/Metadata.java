// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java;

/** Version of this p4java stand-in. */
public final class Metadata {
    private Metadata() {
    }

    public static String getP4JVersionString() {
        // A fixed string, whereas p4java reports its own build's version.
        return "P4Java stand-in 2024.1";
    }
}
