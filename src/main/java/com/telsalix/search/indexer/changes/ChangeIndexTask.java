/*
 * Indexes one changelist for a tenant. Each run of indexChange opens an index connection and lets
 * PerforceIndexer index the change's files into the alias, honoring the force flag. It then
 * indexes the resulting ChangeModel itself before marking the task COMPLETED.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.PerforceIndexer;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.service.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeIndexTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeIndexTask.class);
    private final PerforceAlias index;
    private final int change;
    private final boolean force;

    public ChangeIndexTask(Tenant tenant, PerforceAlias index, int change, boolean force) throws HSException {
        // For change 1234 the task ID becomes "c:1234".
        super(tenant, "c:" + change);
        this.index = index;
        this.change = change;
        this.force = force;
        // The state is set to LOADED and the tenant's last-indexed mark is updated when the task
        // is constructed, before any indexing runs; the constructor may throw HSException.
        update(IndexStats.STATE.LOADED);
        SystemConfigurations.tenant(tenant).updateLastIndexed();
    }

    @Override
    public IndexStats callTask() throws Exception {
        // indexChange is handed to Service.retry with 5 and 5000L, and each call opens a fresh
        // connection and a new PerforceIndexer.
        return Service.retry(this::indexChange, 5, 5000L);
    }

    public PerforceAlias getIndex() {
        return index;
    }

    public int getChange() {
        return change;
    }

    public boolean isForce() {
        return force;
    }

    private IndexStats indexChange() throws Exception {
        checkResource();
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(getTenant())) {
            PerforceIndexer indexer = new PerforceIndexer(getTenant(), p4, change);
            indexer.indexFiles(index, force);

            // The change model is taken from the indexer only after indexFiles has run for this
            // change.
            ChangeModel changeModel = indexer.getChangeModel();
            LOGGER.info("Sending index requests for change " + getID());
            index.safeIndex(changeModel);
        }
        return update(IndexStats.STATE.COMPLETED);
    }
}
