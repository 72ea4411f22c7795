// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/** Options of p4 sizes; the stand-in serves the one form called, {@code sizes -a -s} (all revisions, one summary). */
public class GetFileSizesOptions {
    public void setAllRevisions(boolean allRevisions) {
    }

    public void setSumFileSizes(boolean sumFileSizes) {
    }
}
