/*
 * Base for models tied to a Tenant, holding it for server-side use while keeping it out of JSON.
 */
package com.telsalix.search.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telsalix.search.configuration.Tenant;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class TenantModel extends DefaultModel {
    @JsonIgnore
    private final transient Tenant _tenant;

    public TenantModel(Tenant tenant) {
        _tenant = tenant;
    }

    public Tenant getTenant() {
        return _tenant;
    }

}
