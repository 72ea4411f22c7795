/*
 * Indexing contract that takes one data model, or a list of models for a given tenant, to be
 * indexed in bulk.
 */
package com.telsalix.search.elastic;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.model.IDataModel;

import java.io.IOException;
import java.util.List;

public interface Index {
    void safeIndex(IDataModel model) throws IOException, HSException, HSIndexException;

    void safeBulkIndex(Tenant tenant, List<IDataModel> models)
            throws IOException, HSException, HSIndexException;
}
