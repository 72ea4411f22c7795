// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core;

/** One line of a view or protections table. */
public interface IMapEntry {
    /** Line kind, from the path prefix: none, '-', '+', '&'. */
    enum EntryType { INCLUDE, EXCLUDE, OVERLAY, DITTO }

    String getLeft();

    EntryType getType();
}
