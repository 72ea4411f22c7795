/*
 * Holds the tenant, depot path and revision for one ZBrush request; all are fixed at construction.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.Tenant;

/**
 * Data model for a ZBrush request on a depot file revision
 */
public class ZBrushRequestModel extends TenantModel {
    private final String depotFile;
    private final int rev;

    public ZBrushRequestModel(Tenant tenant, String depotFile, int rev) {
        super(tenant);
        this.depotFile = depotFile;
        this.rev = rev;
    }
    
    public String getId() {
        // Ids join path and revision with #, e.g. //depot/a.ztl and 3 give //depot/a.ztl#3.
        return depotFile + "#" + rev;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }
}
