// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core;

/** A depot as listed by p4 depots. */
public interface IDepot {
    /** Depot types (the ones P4Search names; any other type falls to its default branch). */
    enum DepotType { LOCAL, STREAM }

    String getName();

    DepotType getDepotType();
}
