/*
 * Loads one Perforce changelist for a tenant and turns it into search-index work. Both
 * constructors fetch the changelist and then describe it, so the file list and path limit are
 * ready before any public method runs; server calls go through Service.retry. getChangeModel
 * builds a ChangeModel from the changelist and path limit. indexFiles sends a FileIndexTask
 * through the alias for each described file that passes the tenant's index filter.
 * getGraphCommitModels wraps each commit of a graph repo in a GraphCommitModel.
 */
package com.telsalix.search.indexer;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.graph.ICommit;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.p4java.option.server.GraphCommitLogOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.indexer.changes.FileIndexTask;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.GraphCommitModel;
import com.telsalix.search.model.IndexFilterModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.service.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerforceIndexer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerforceIndexer.class);

    private final Tenant tenant;
    private final CloseableConnection p4;
    private final int change;
    private final IChangelist changelist;
    private String pathLimit;
    private List<IExtendedFileSpec> files;

    public PerforceIndexer(Tenant tenant, CloseableConnection p4, int change) throws Exception {
        this.tenant = tenant;
        this.p4 = p4;
        this.change = change;
        // getChangelist reads change, so change must be set first; describeChange then reads
        // changelist.
        this.changelist = getChangelist();
        describeChange();
    }

    public PerforceIndexer(Tenant tenant, CloseableConnection p4, String change) throws Exception {
        this.tenant = tenant;
        this.p4 = p4;
        // Integer.parseInt throws NumberFormatException when change is not a decimal integer.
        this.change = Integer.parseInt(change);
        this.changelist = getChangelist();
        describeChange();
    }

    private IChangelist getChangelist() throws Exception {
        IChangelist changelist = Service.retry(() -> p4.getChangelist(change));
        LOGGER.debug("Found change: " + changelist.getId());
        return changelist;
    }

    /**
     * Returns an updated change model for this change
     *
     * @return change model
     * @throws HSIndexException on error
     */
    public ChangeModel getChangeModel() throws HSIndexException {
        if (changelist == null) {
            throw new HSIndexException("Null changelist.");
        }
        // Get change model
        return new ChangeModel(tenant, pathLimit, changelist);
    }

    /**
     * Index files from a changelist
     *
     * @param alias the perforce alias
     */
    public void indexFiles(PerforceAlias alias, boolean force) throws Exception {
        if (changelist == null) {
            return;
        }
        // Get filter
        IndexFilterModel indexFilterModel = SystemConfigurations.tenant(tenant).getIndexFilter();
        MapTable mapTableFilter = MapTableBuilder.buildFilteredMapTable(indexFilterModel);
        mapTableFilter.disambiguate();
        // Check files against filter
        for (IExtendedFileSpec file : files) {
            // A file is sent only when it has an action and its depot path maps through the
            // left-hand side of the filter table; check returns null for a path the filter does
            // not map.
            if (file.getAction() != null
                    && mapTableFilter.check(MapTableT.LHS, file.getDepotPathString()) != null) {
                // Create and send file index
                FileIndexTask task = new FileIndexTask(tenant, alias, file, changelist, force);
                alias.sendFile(task);
            }
        }
    }

    private void describeChange() throws Exception {
        // The "-s" flag of p4 describe leaves out file diffs, so only the change and its file
        // records come back.
        String[] args = {"-s", String.valueOf(changelist.getId())};
        List<Map<String, Object>> resultMaps = Service.retry(() -> p4.execMapCmdList(CmdSpec.DESCRIBE, args, null));
        // An empty result, or a null first map, leaves files empty and pathLimit null.
        if (resultMaps.isEmpty() || resultMaps.get(0) == null) {
            files = new ArrayList<>();
            return;
        }
        Map<String, Object> resultMap = resultMaps.get(0);
        String path = (String) resultMap.get("path");
        if (path == null) {
            // Full depot path
            pathLimit = "//...";
        } else {
            pathLimit = path.replaceAll("(^.*)/.*\\*", "$1");
        }
        // Lookup files in this changelist
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        resultMapList.add(resultMap);
        // Only the first describe result map is parsed into file specs.
        files = ResultMapParser.parseCommandResultMapAsExtendedFileSpecs(changelist.getId(), p4, resultMapList);
    }

    /**
     * Get all graph commits from repo
     *
     * @return list of commit models
     * @throws Exception on error
     */
    public List<GraphCommitModel> getGraphCommitModels(String repo) throws Exception {
        List<GraphCommitModel> graphCommitModels = new ArrayList<>();
        // A null or empty repo gives an empty list without calling the server.
        if (repo == null || repo.isEmpty()) {
            return graphCommitModels;
        }
        GraphCommitLogOptions graphCommitLogOptions = new GraphCommitLogOptions();
        graphCommitLogOptions.setRepo(repo);
        List<ICommit> commits = Service.retry(() -> p4.getGraphCommitLogList(graphCommitLogOptions));
        for (ICommit commit : commits) {
            graphCommitModels.add(new GraphCommitModel(tenant, commit));
        }
        return graphCommitModels;
    }

}
