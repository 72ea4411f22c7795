/*
 * Contract for indexed models: an id, a JSON form, and the tenant that owns them.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.Tenant;

public interface IDataModel {
    String getId();
    String toJson();

    Tenant getTenant();
}
