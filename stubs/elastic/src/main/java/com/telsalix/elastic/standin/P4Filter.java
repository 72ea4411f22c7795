// Stand-in for the p4search-filter Elasticsearch plugin (script lang "p4"): only what P4Search sends.
// Not the plugin's or Elasticsearch's code.
package com.telsalix.elastic.standin;

import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;

/**
 * Permission check of the p4search-filter script: {@code params.permissions} holds comma-separated protection
 * entries (trailing comma) in protections-table order (PermissionModel reverses MapTable's highest-first lines),
 * each a depot path pattern prefixed by "" (map), "-" (unmap), "+" (remap) or "&" (andmap). They are checked
 * as a p4 map table (the p4java stand-in's): the last entry whose pattern matches a document's depotFile decides
 * ("-" denies, the others allow); a path no entry matches is denied. A missing depotFile is taken as the empty
 * path, so user documents (depotFile "") and documents without one are denied unless an entry such as "..."
 * matches the empty path.
 */
final class P4Filter {

    private final MapTable table;

    P4Filter(String permissions, boolean caseInsensitive) {
        table = new MapTable(!caseInsensitive);
        for (String entry : permissions.split(",")) {
            if (!entry.isEmpty()) {
                MapEntry e = new MapEntry(0, entry);
                table.insert(e.getLeft(), e.getLeft(), MapFlag.values()[e.getType().ordinal()]);
            }
        }
    }

    boolean allows(String depotFile) {
        return table.check(MapTableT.LHS, depotFile) != null;
    }
}
