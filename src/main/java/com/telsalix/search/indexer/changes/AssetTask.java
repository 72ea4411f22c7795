/*
 * Re-indexes the attributes of the asset files named by an AssetRequestModel. indexAsset builds a
 * map filter from the tenant's index filter, opens an index connection and fetches the file specs.
 * For each file the filter admits, it reads all attributes into a PartialAssetModel. regenerate
 * and deletePreview then pick one of three paths: build a new thumbnail and blur, strip them, or
 * keep the existing detected tags. The attributes are then sent to ElasticSearch for that depot
 * path and revision, and the task reports COMPLETED once the loop finishes.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.IndexFilterModel;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.service.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetTask.class);

    private final PerforceAlias index;
    private final AssetRequestModel model;

    public AssetTask(Tenant tenant, PerforceAlias index, AssetRequestModel assetRequestModel) {
        // The task ID is "a:" followed by the request's quoted arguments, which keeps it apart
        // from the "c:" and "f:" IDs of the change and file tasks.
        super(tenant, "a:" + assetRequestModel.getArgsQuoted());
        this.index = index;
        this.model = assetRequestModel;
    }

    @Override
    public IndexStats callTask() throws Exception {
        // indexAsset is handed to Service.retry with 5 and 5000L; each call of indexAsset rebuilds
        // the filter and opens its own connection, so nothing carries over between calls.
        return Service.retry(this::indexAsset, 5, 5000L);
    }

    public PerforceAlias getIndex() {
        return index;
    }

    public AssetRequestModel getModel() {
        return model;
    }

    private IndexStats indexAsset() throws Exception {
        checkResource();
        IndexFilterModel indexFilterModel = SystemConfigurations.tenant(getTenant()).getIndexFilter();
        MapTable mapTableFilter = MapTableBuilder.buildFilteredMapTable(indexFilterModel);
        // disambiguate runs once here, before check is used for any file in the loop.
        mapTableFilter.disambiguate();

        try (CloseableConnection admin = ConnectionSession.getIndexConnection(getTenant())) {
            List<IFileSpec> assetFiles = P4JavaHelper.getAssetFile(admin, model);
            ElasticSearch search = new ElasticSearch(getTenant());
            for (IFileSpec fileSpec : assetFiles) {

                // skip files excluded by the index filter
                if(mapTableFilter.check(MapTableT.LHS, fileSpec.getDepotPathString()) == null) {
                    // check returns null when the depot path is not mapped on the left side, so
                    // such files are logged and left untouched.
                    LOGGER.info("AssetTask: skipping filtered file: " + fileSpec);
                    continue;
                }

                LOGGER.info("AssetTask: triggered for: " + fileSpec);
                // One attribute map is read per file and feeds the model builders, the branch
                // choice and the final addAttributes call.
                Map<String, byte[]> map = P4JavaHelper.fetchAllAttributes(admin, fileSpec);

                PartialAssetModel assetModel = new PartialAssetModel(getTenant(), fileSpec);
                assetModel.addCustomAttributes(map);
                assetModel.addSceneModelData(map);
                assetModel.addDimensionData(map);

                try {
                    // The branches are tested in order. A file with a preview and a missing or
                    // empty blur regenerates. A file with a blur but no preview has its preview
                    // data removed. Anything else, including a file with neither, keeps its
                    // existing detected tags.
                    if (regenerate(map)) {
                        LOGGER.info("AssetTask: updating thumb/blur for: " + fileSpec);
                        byte[] preview = map.get("preview");
                        ThumbModel thumbModel = new ThumbModel(getTenant(), preview, assetModel.getDimension(), fileSpec);
                        // The new thumbnail attributes are saved back to the file before the blur
                        // and detected tags are copied into the model.
                        P4JavaHelper.saveAttributes(admin, fileSpec, thumbModel);
                        assetModel.addBlur(thumbModel);
                        assetModel.setDetected(thumbModel.getTags());
                        assetModel.addDetectedToAttributes(thumbModel.getTags());
                    } else if (deletePreview(map)) {
                        LOGGER.info("AssetTask: deleting preview for: " + fileSpec);
                        P4JavaHelper.removeDamAttributesFromFile(admin, fileSpec); // TODO check if this is called when preview is deleted
                        P4JavaHelper.removeThumbBlurFromFile(admin, fileSpec);
                        // Blank blur fields and an empty detected list replace whatever the index
                        // held for this file.
                        assetModel.setBlur("");
                        assetModel.setBlurSize("");
                        assetModel.setDetected(new ArrayList<>());
                    } else {
                        LOGGER.info("AssetTask: updating metadata for: " + fileSpec);
                        // nothing has changed for thumb/blur/tagging, so keep the existing detected tags
                        assetModel.addExistingDetected(map);
                    }
                    // addAttributes runs after whichever branch was taken.
                    assetModel.addAttributes(map);
                    String depotFile = fileSpec.getDepotPathString();
                    String rev = String.valueOf(fileSpec.getEndRevision());
                    // The update is keyed by depot path and end revision. An IOException here or
                    // in the branches is logged and the loop moves on to the next file, while
                    // other exceptions leave indexAsset.
                    search.updateAssetAttributes(depotFile, rev, assetModel);
                } catch (IOException e) {
                    // unable to update attributes so far
                    LOGGER.warn("AssetTask update failed: " + e.getMessage(), e);
                }
            }
        }
        return update(IndexStats.STATE.COMPLETED);
    }


    /**
     * Example: {preview, blur=empty bytes} gives true, {preview, blur="x"} gives false, and any
     * map without preview gives false.
     */
    private boolean regenerate(Map<String, byte[]> map) {
        if (!map.containsKey("preview")) {
            return false; // if preview is not present
        }

        if (!map.containsKey("blur")) {
            return true; // if blur is not present and preview is present
        }

        byte[] value = map.get("blur");
        return StringUtils.isEmpty( new String(value));
    }

    /**
     * True only when blur exists without preview: {blur} gives true, while {} and {preview, blur}
     * give false. It is consulted only after regenerate returned false.
     */
    private boolean deletePreview(Map<String, byte[]> map) {
        if (map.containsKey("preview")) {
            return false;
        }

        // if preview is not present but blur is present then return true
        return map.containsKey("blur");
    }
}
