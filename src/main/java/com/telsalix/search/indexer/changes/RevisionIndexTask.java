package com.telsalix.search.indexer.changes;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.journal.JnlChangelist;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.RevisionRequestModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.service.Service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes one requested revision of a depot file; the task ID is "r:" plus the request ID.
 */
public class RevisionIndexTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(RevisionIndexTask.class);

    private final PerforceAlias index;
    private final RevisionRequestModel model;

    public RevisionIndexTask(Tenant tenant, PerforceAlias index, RevisionRequestModel model) {
        super(tenant, "r:" + model.getId());
        this.index = index;
        this.model = model;
    }

    @Override
    public IndexStats callTask() throws Exception {
        return Service.retry(this::indexRevision, 5, 5000L);
    }

    public PerforceAlias getIndex() {
        return index;
    }

    public RevisionRequestModel getModel() {
        return model;
    }

    private IndexStats indexRevision() throws Exception {
        checkResource();
        try (CloseableConnection admin = ConnectionSession.getIndexConnection(getTenant())) {
            IExtendedFileSpec file = P4JavaHelper.getFstat(admin, model.getDepotFile(), model.getRev());
            // The fstat of the requested revision reports its change as the head change; that
            // number becomes the file's changelist ID and selects the changelist fetched next.
            file.setChangelistId(file.getHeadChange());
            IChangelist changelist = admin.getChangelist(file.getHeadChange());
            JnlChangelist jnlChangelist = new JnlChangelist(changelist);
            // Head status is shared by the asset and content models so both documents agree.
            boolean head = P4JavaHelper.isHead(admin, file);
            List<IDataModel> models = new ArrayList<>();
            // Force comes from the request rather than from a constructor flag.
            AssetModel assetModel = new AssetModel(getTenant(), admin, jnlChangelist, file, model.isForce());
            assetModel.setHead(head);
            models.add(assetModel);
            if (SystemConfigurations.tenant(getTenant()).getIndexContent()) {
                // Content is indexed only when the tenant enables it and is derived from the asset
                // model, so it must follow it.
                ContentModel contentModel = new ContentModel(getTenant(), assetModel);
                contentModel.setHead(head);
                models.add(contentModel);
            }
            LOGGER.info("Sending bulk requests for file " + model.getId());
            // Unlike FileIndexTask, nothing is caught here, so any failure goes back to the retry.
            index.safeBulkIndex(getTenant(), models);
        }
        return update(IndexStats.STATE.COMPLETED);
    }
}
