// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.admin;

import com.telsalix.p4java.core.IMapEntry;

/** One line of a protections table: a map entry plus its access mode (read, =read, write, super...). */
public interface IProtectionEntry extends IMapEntry {
    String getMode();
}
