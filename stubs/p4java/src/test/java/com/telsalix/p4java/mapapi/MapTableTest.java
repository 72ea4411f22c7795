// Tests of the p4java stand-in's map table rules (not the vendor's code).
package com.telsalix.p4java.mapapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Wildcards, precedence, pattern-against-pattern checks and translation of {@link MapTable}. */
class MapTableTest {

    private static MapTable table(String... lines) {
        MapTable t = new MapTable(true);
        for (String l : lines) {
            boolean unmap = l.startsWith("-");
            String p = unmap ? l.substring(1) : l;
            t.insert(p, p, unmap ? MapFlag.MfUnmap : MapFlag.MfMap);
        }
        return t;
    }

    @Test
    void wildcards() {
        MapTable t = table("//depot/*.txt", "//art/%%1/....png");
        assertNotNull(t.check(MapTableT.LHS, "//depot/a.txt"));
        assertNull(t.check(MapTableT.LHS, "//depot/sub/a.txt"));
        assertNotNull(t.check(MapTableT.LHS, "//art/x/deep/er/logo.png"));
        assertNull(t.check(MapTableT.LHS, "//art/logo.png"));
        assertNull(new MapTable(true).check(MapTableT.LHS, "//Depot/a.txt"));
        MapTable ci = new MapTable(false);
        ci.insert("//depot/...", "//depot/...", MapFlag.MfMap);
        assertNotNull(ci.check(MapTableT.LHS, "//DEPOT/A.txt"));
    }

    @Test
    void lastMatchingLineWinsAndGetZeroIsHighest() {
        MapTable t = table("//depot/...", "-//depot/secret/...", "//depot/secret/ok/...");
        assertNull(t.check(MapTableT.LHS, "//depot/secret/plan.txt"));
        assertNotNull(t.check(MapTableT.LHS, "//depot/secret/ok/plan.txt"));
        assertEquals("//depot/secret/ok/...", t.get(0).lhs().get());
        assertEquals(MapFlag.MfUnmap, t.get(1).flag());
        assertEquals(3, t.count);
    }

    @Test
    void patternIsCheckedAsLiteralText() {
        assertNotNull(table("//depot/...", "-//depot/a/x/...").check(MapTableT.LHS, "//depot/a/..."));
        assertNull(table("//depot/...", "-//depot/a/...").check(MapTableT.LHS, "//depot/a/..."));
    }

    @Test
    void translateFillsWildcardsInOrderAndByPosition() {
        MapTable t = new MapTable(true);
        t.insert("//depot/%%1/%%2/...", "//ws/%%2/%%1/...", MapFlag.MfMap);
        t.insert("//depot/b/c/...", "//ws/x/...", MapFlag.MfUnmap);
        assertEquals("//depot/a/b/f.txt", t.translate(MapTableT.RHS, "//ws/b/a/f.txt"));
        assertNull(t.translate(MapTableT.LHS, "//depot/b/c/f.txt"));
    }
}
