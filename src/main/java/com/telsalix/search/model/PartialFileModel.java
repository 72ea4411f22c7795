package com.telsalix.search.model;

import com.telsalix.search.configuration.Tenant;

/**
 * Partial update of a file document ({@code <type>-<depotFile>#<rev>}) that sets its {@code head} flag.
 */
public class PartialFileModel extends TenantModel {

    private final String id;
    /**
     * False until setHead is called.
     */
    private boolean head;

    public PartialFileModel(Tenant tenant, String id) {
        super(tenant);
        this.id = id;
    }

    public PartialFileModel(Tenant tenant, String depotFile, int rev, ModelType type) {
        // For example, type name t, depot file //depot/a.txt and rev 3 give t-//depot/a.txt#3.
        this(tenant, type.getName() + "-" + depotFile + "#" + rev);
    }

    public String getId() {
        return id;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }
}
