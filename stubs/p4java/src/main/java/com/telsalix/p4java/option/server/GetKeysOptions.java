// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/** Options of p4 keys; nameFilter = -e pattern. */
public class GetKeysOptions {
    private String nameFilter;

    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
    }

    public String getNameFilter() {
        return nameFilter;
    }
}
