/*
 * Base for entities stored at a depot path. It holds a tenant-scoped name, marks the model as
 * ModelType.ENTITY, and pushes its JSON form through an EntityHelper on an open connection.
 */
package com.telsalix.search.model.entities;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ElasticModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.EntityHelper;

import java.io.IOException;

public abstract class EntityModel extends ElasticModel implements IDataModel {
    private String name;
    private String entityType;

    public EntityModel(Tenant tenant, String name) {
        super(tenant, ModelType.ENTITY);
        this.name = name;
        // Every entity gets the type "asset" here, whatever the subclass.
        this.entityType = "asset";
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Name:\t" + this.name + "\n\n" + "Type:\t" + this.entityType + "\n\n";
    }

    public void push(CloseableConnection p4) throws HSException, IOException {
        EntityHelper entity = new EntityHelper(getTenant(), p4, getDepotPath());
        entity.push(toJson(), true);
    }

    public String getDepotPath() {
        // Each colon becomes a path separator, so "props:chair" maps to "props/chair.entity".
        return name.replaceAll(":", "/") + ".entity";
    }
}
