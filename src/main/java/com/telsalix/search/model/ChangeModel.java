/*
 * Builds the index record for one changelist from a changelist object: its number, date, client,
 * user, description and whether it is restricted. The full constructor also stores the given path
 * limit as depotFile. The static update method builds a partial record with only number, date,
 * description and the restricted flag, leaving client, user and depotFile null. Both kinds share
 * the same id, built from the type name and change number.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IChangelistSummary;
import com.telsalix.search.configuration.Tenant;

import java.util.Date;

public class ChangeModel extends ElasticModel implements IDataModel {
    private long change;
    private long date;
    private String client;
    private String user;
    private boolean restricted = false;
    private String description;
    private String depotFile;

    public ChangeModel(Tenant tenant) {
        super(tenant, ModelType.CHANGE);
    }

    public ChangeModel(Tenant tenant, String pathLimit, IChangelist changelist) {
        super(tenant, ModelType.CHANGE);
        this.change = changelist.getId();
        // Stored as epoch milliseconds; getDate builds a new Date from it on every call.
        this.date = changelist.getDate().getTime();
        this.client = changelist.getClientId();
        this.user = changelist.getUsername();
        this.description = changelist.getDescription();
        this.depotFile = pathLimit;
        // Any visibility other than RESTRICTED, including null, leaves the flag false, because
        // equals is called on the constant.
        if (IChangelistSummary.Visibility.RESTRICTED.equals(changelist.getVisibility())) {
            this.restricted = true;
        }
    }

    public static ChangeModel update(Tenant tenant, IChangelist changelist) {
        ChangeModel partial = new ChangeModel(tenant);
        partial.change = changelist.getId();
        partial.date = changelist.getDate().getTime();
        partial.description = changelist.getDescription();
        partial.restricted = IChangelistSummary.Visibility.RESTRICTED.equals(changelist.getVisibility());
        return partial;
    }

    @Override
    public String getId() {
        // For change 1234 this yields "<type name>-1234", so a full record and a partial update
        // for the same changelist share one id.
        return getType() + "-" + change;
    }


    public long getChange() {
        return change;
    }

    public Date getDate() {
        return new Date(date);
    }

    public String getClient() {
        return client;
    }

    public String getUser() {
        return user;
    }

    public String getDescription() {
        return description;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public boolean isRestricted() {
        return restricted;
    }
}
