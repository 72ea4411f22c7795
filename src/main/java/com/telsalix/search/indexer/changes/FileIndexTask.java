/*
 * Indexes a single file revision from a changelist. Over one index connection it checks whether
 * the revision is the head and builds an AssetModel. When the tenant has content indexing on, it
 * also builds a ContentModel from the AssetModel, and it sends the models in one bulk request to
 * the alias. The run goes through Service.retry, and an HSObliterateException only logs a warning,
 * so the task still ends COMPLETED.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSObliterateException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.journal.JnlChangelist;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.service.Service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileIndexTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileIndexTask.class);
    private final PerforceAlias index;
    private final ExtendedFileSpec file;
    private final JnlChangelist changelist;
    private final boolean force;

    public FileIndexTask(Tenant tenant, PerforceAlias index, IExtendedFileSpec file, IChangelist changelist, boolean force) {
        // The ID joins the changelist ID and the file's string form, e.g. "f:1234-" followed by
        // the file text.
        super(tenant, "f:" + changelist.getId() + "-" + file);
        this.index = index;
        // The cast requires the concrete ExtendedFileSpec; any other IExtendedFileSpec
        // implementation fails here with ClassCastException.
        this.file = (ExtendedFileSpec) file;
        this.changelist = new JnlChangelist(changelist);
        this.force = force;
    }

    @Override
    public IndexStats callTask() throws Exception {
        return Service.retry(this::indexFile, 5, 5000L);
    }

    public PerforceAlias getIndex() {
        return index;
    }

    public ExtendedFileSpec getFile() {
        return file;
    }

    public JnlChangelist getChangelist() {
        return changelist;
    }

    public boolean isForce() {
        return force;
    }

    private IndexStats indexFile() throws Exception {
        checkResource();
        // NOW index the asset file
        try(CloseableConnection admin = ConnectionSession.getIndexConnection(getTenant())) {
            boolean head = P4JavaHelper.isHead(admin, file);
            List<IDataModel> models = new ArrayList<>();
            AssetModel assetModel = new AssetModel(getTenant(), admin, changelist, file, force);
            // The same head flag is set on both models so the asset and content documents agree.
            assetModel.setHead(head);
            models.add(assetModel);
            // NOW check and index the content if need be
            if (SystemConfigurations.tenant(getTenant()).getIndexContent()) {
                // ContentModel is built from the AssetModel, so the asset model must be created
                // first.
                ContentModel contentModel = new ContentModel(getTenant(), assetModel);
                contentModel.setHead(head);
                models.add(contentModel);
            }
            LOGGER.info("Sending bulk requests for file " + getID());
            // All models for this file go in a single bulk call.
            index.safeBulkIndex(getTenant(), models);
        } catch (HSObliterateException e) {
            // Obliterated files are logged and skipped; other exceptions leave indexFile.
            LOGGER.warn(e.getLocalizedMessage());
        }
        return update(IndexStats.STATE.COMPLETED);
    }
}
