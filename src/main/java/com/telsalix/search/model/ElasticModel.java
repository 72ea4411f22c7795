/*
 * Base for indexed documents. On construction it records the tenant, the creation time in epoch
 * milliseconds as indexDate, the build version, and the model type's name, which subclasses use as
 * the prefix of their ids.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;

/**
 * Default Model to be indexed.
 */
public abstract class ElasticModel extends TenantModel implements IDataModel {

    private final String type;

    protected long indexDate;

    protected String productVersion;

    public ElasticModel(Tenant tenant, ModelType type) {
        super(tenant);
        this.indexDate = System.currentTimeMillis();
        this.productVersion = SystemConfigurations.getBuildVersion();
        this.type = type.getName();
    }

    public String getType() {
        return type;
    }

    public long getIndexDate() {
        return indexDate;
    }

    public String getProductVersion() {
        return productVersion;
    }
}
