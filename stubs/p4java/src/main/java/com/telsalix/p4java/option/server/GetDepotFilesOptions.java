// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/** Options of p4 files; allRevs = -a. */
public class GetDepotFilesOptions {
    private boolean allRevs;

    public void setAllRevs(boolean allRevs) {
        this.allRevs = allRevs;
    }

    public boolean isAllRevs() {
        return allRevs;
    }
}
