// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.mapapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A view or protections map: lines inserted in table order, a later line overriding earlier ones.
 * A path is mapped by the last line that matches it, unless that line is an unmap ('-') line.
 * The path checked is literal text: checking {@code //a/b/...} tests the string, so {@code //a/...}
 * matches it but {@code -//a/b/c/...} does not exclude it.
 */
public class MapTable {
    private static volatile boolean defaultCaseSensitive = true;
    /** Number of lines. */
    public int count;
    private final List<MapItem> items = new ArrayList<>();
    private final boolean caseSensitive;

    /** A table with the case handling of the connected server. */
    public MapTable() {
        this(defaultCaseSensitive);
    }

    public MapTable(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /** Sets the case handling of tables built with {@link #MapTable()} (the server's, set on connect). */
    public static void setDefaultCaseSensitive(boolean caseSensitive) {
        defaultCaseSensitive = caseSensitive;
    }

    /** Appends a line; it takes precedence over the lines before it. */
    public void insert(String lhs, String rhs, MapFlag flag) {
        items.add(new MapItem(new MapHalf(lhs, caseSensitive), new MapHalf(rhs, caseSensitive), flag));
        count = items.size();
    }

    /** Nothing to rewrite: {@link #check} and {@link #translate} already resolve precedence line by line. */
    public void disambiguate() {
    }

    /** @return the i-th line by precedence: 0 = the highest (the last inserted). */
    public MapItem get(int i) {
        return items.get(items.size() - 1 - i);
    }

    /** @return the line that maps the path on the given side, or null if it is not mapped. */
    public MapItem check(MapTableT side, String path) {
        for (int i = items.size() - 1; i >= 0; i--) {
            MapItem item = items.get(i);
            if ((side == MapTableT.LHS ? item.lhs() : item.rhs()).match(path) != null) {
                return item.flag() == MapFlag.MfUnmap ? null : item;
            }
        }
        return null;
    }

    /** @return the path mapped from the given side to the other, or null if it is not mapped. */
    public String translate(MapTableT side, String path) {
        MapItem item = check(side, path);
        if (item == null) {
            return null;
        }
        MapHalf from = side == MapTableT.LHS ? item.lhs() : item.rhs();
        Matcher m = from.match(path);
        return (side == MapTableT.LHS ? item.rhs() : item.lhs()).fill(from, m);
    }
}
