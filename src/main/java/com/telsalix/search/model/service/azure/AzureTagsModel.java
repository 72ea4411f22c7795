/*
 * Content tagging through the analyze endpoint, using the Tags feature and the tenant language.
 * build keeps tags at or above the threshold, up to the best count, as names with confidence and
 * no positions.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.util.ArrayList;
import java.util.List;

public class AzureTagsModel extends AzureDefaultModel implements IDetectModel {

    public AzureTagsModel(final Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getName() {
        return "Azure Computer Vision - Content tagging";
    }

    @Override
    public String getUrl() throws HSException {
        return this.getHost() +
                "vision/v3.2/analyze?" +
                "visualFeatures=Tags" +
                "&language=" +
                this.getLang() +
                "&model-version=latest";
    }

    @Override
    public List<TagModel> build(final String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = new Gson().fromJson(json, Detect.class);
        // Low-confidence tags are skipped before the cap check, so only kept tags count toward
        // best.
        for (final Tags o : detect.tags) {
            if (o.confidence < this.getThreshold()) {
                continue;
            }

            if (tagModels.size() >= this.getBest()) {
                break;
            }

            final TagModel tag = new TagModel(o.name, o.confidence);
            tagModels.add(tag);
        }
        return tagModels;
    }

    /**
     * Gson target for the analyze response; only tags is read.
     */
    private class Detect {
        List<Tags> tags;
        String requestId;
        AzureDefaultModel.Metadata metadata;
        String modelVersion;
    }

    private class Tags {
        String name;
        float confidence;
    }

}
