// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.mapapi;

/** One line of a map table. */
public final class MapItem {
    private final MapHalf lhs;
    private final MapHalf rhs;
    private final MapFlag flag;

    MapItem(MapHalf lhs, MapHalf rhs, MapFlag flag) {
        this.lhs = lhs;
        this.rhs = rhs;
        this.flag = flag;
    }

    public MapHalf lhs() {
        return lhs;
    }

    public MapHalf rhs() {
        return rhs;
    }

    public MapFlag flag() {
        return flag;
    }
}
