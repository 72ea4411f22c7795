/*
 * Builds a tenant-scoped model of type USER from a user summary by copying its login name, full
 * name and email.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.search.configuration.Tenant;

public class UserModel extends ElasticModel implements IDataModel {
    private String user;
    private String fullName;
    private String email;

    private final String depotFile = "";

    public UserModel(Tenant tenant, IUserSummary summary) {
        super(tenant, ModelType.USER);
        this.user = summary.getLoginName();
        this.fullName = summary.getFullName();
        this.email = summary.getEmail();
    }

    @Override
    public String getId() {
        // The id is the type's string form, a hyphen and the login, e.g. login jdoe ends the id
        // with "-jdoe".
        return getType() + "-" + user;
    }

    public String getUser() {
        return user;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
