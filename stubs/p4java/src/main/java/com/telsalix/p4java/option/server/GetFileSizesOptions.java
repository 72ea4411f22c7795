// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/** Options of p4 sizes: -a (all revisions), -s (one summary line). */
public class GetFileSizesOptions {
    private boolean allRevisions;
    private boolean sumFileSizes;

    public void setAllRevisions(boolean allRevisions) {
        this.allRevisions = allRevisions;
    }

    public boolean isAllRevisions() {
        return allRevisions;
    }

    public void setSumFileSizes(boolean sumFileSizes) {
        this.sumFileSizes = sumFileSizes;
    }

    public boolean isSumFileSizes() {
        return sumFileSizes;
    }
}
