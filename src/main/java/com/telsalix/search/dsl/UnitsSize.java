/*
 * Converts a size such as "4KiB" or "4KB" into a byte count. Binary units step by 1024 and decimal
 * units by 1000.
 */
package com.telsalix.search.dsl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnitsSize {


    public static long parse(String human){

        // The pattern must match the whole string and is case-sensitive: "4KiB" matches, while "4
        // KiB", "4kb" or "-4" do not and return 0.
        Pattern pattern = Pattern.compile("(\\d+)([KMGTPE]i?B)?");
        Matcher m = pattern.matcher(human);

        if ( !m.matches())
            return 0;

        long size = Long.parseLong(m.group(1));

        if ( m.groupCount() == 1)
            return size;

        // With no unit, group 2 is null and Units.parse returns Bytes, so "100" gives 100.
        Units unit = Units.parse(m.group(2));

        return parse(size,unit);
    }

    public static long parse(long size, Units unit)
    {
        // Long multiplication wraps on overflow: 8EiB is 8·2^60 = 2^63, which comes back negative.
        return size *unit.getUnitBase();
    }

    public enum Units {
        Bytes(1L),
        /**
         * Each constant is built from the one before it, which is already initialized: KiB = 1<<10
         * = 1024 and MiB = 2^20, while KB = 1000 and MB = 10^6. EiB (2^60) and EB (10^18) both
         * still fit in a long.
         */
        KiB(Bytes.unitBase<<10),
        MiB(KiB.unitBase<<10),
        GiB(MiB.unitBase<<10),
        TiB(GiB.unitBase<<10),
        PiB(TiB.unitBase<<10),
        EiB(PiB.unitBase<<10),
        KB(Bytes.unitBase*1000),
        MB(KB.unitBase*1000),
        GB(MB.unitBase*1000),
        TB(GB.unitBase*1000),
        PB(TB.unitBase*1000),
        EB(PB.unitBase*1000);

        private final long unitBase;


        Units(long unitBase)
        {
            this.unitBase = unitBase;
        }

        public static Units parse(String unit) {
            for (Units u : values())
                if(u.name().equals(unit))
                    return u;

            // default is bytes
            return Bytes;
        }

        public long getUnitBase() {
            return unitBase;
        }
    }
}
