// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core;

/** A depot as listed by p4 depots. */
public interface IDepot {
    /** Depot types. */
    enum DepotType { LOCAL, STREAM, REMOTE, SPEC, ARCHIVE, UNLOAD, TANGENT, GRAPH, EXTENSION, TRAIT }

    String getName();

    DepotType getDepotType();
}
