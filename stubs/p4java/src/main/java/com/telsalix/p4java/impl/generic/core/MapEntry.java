// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.generic.core;

import com.telsalix.p4java.core.IMapEntry;

/**
 * One map line: the type comes from the path's prefix ('-' exclude, '+' overlay, '&' ditto).
 * JSON form (Gson/Jackson, stored in the index filter): {@code {"order":0,"type":"EXCLUDE","left":"//depot/x/..."}}.
 */
public class MapEntry implements IMapEntry {
    private int order;
    private EntryType type;
    private String left;

    public MapEntry() {
    }

    public MapEntry(int order, String mapLine) {
        this.order = order;
        // The whole line becomes the left side, whereas p4java's MapEntry splits "//a/... //b/..."
        // into left and right.
        String line = mapLine.trim();
        char c = line.isEmpty() ? ' ' : line.charAt(0);
        this.type = switch (c) {
            case '-' -> EntryType.EXCLUDE;
            case '+' -> EntryType.OVERLAY;
            case '&' -> EntryType.DITTO;
            default -> EntryType.INCLUDE;
        };
        this.left = type == EntryType.INCLUDE ? line : line.substring(1);
    }

    public int getOrder() {
        return order;
    }

    @Override
    public EntryType getType() {
        return type;
    }

    @Override
    public String getLeft() {
        return left;
    }

    /** @return the line with its prefix, e.g. "-//depot/x/...". */
    @Override
    public String toString() {
        String prefix = switch (type) {
            case EXCLUDE -> "-";
            case OVERLAY -> "+";
            case DITTO -> "&";
            case INCLUDE -> "";
        };
        return prefix + left;
    }
}
