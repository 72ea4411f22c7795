// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.env;

/** Perforce environment settings. */
public final class PerforceEnvironment {
    private PerforceEnvironment() {
    }

    /** @return the P4ENVIRO file path: the P4ENVIRO variable, else ~/.p4enviro. */
    public static String getP4Enviro() {
        String enviro = System.getenv("P4ENVIRO");
        return enviro != null ? enviro : System.getProperty("user.home") + "/.p4enviro";
    }
}
