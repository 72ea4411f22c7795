/*
 * Label detection requests LABEL_DETECTION and turns the first response's label annotations into
 * tags. It keeps only labels at or above the tenant threshold, and at most getBest of them, in the
 * order the reply lists them.
 */
package com.telsalix.search.model.service.google;

import com.google.gson.Gson;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.util.ArrayList;
import java.util.List;

public class GoogleLabelModel extends GoogleDefaultModel implements IDetectModel {
    public GoogleLabelModel(Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getName() {
        return "Google Vision - Annotate image";
    }

    @Override
    public String getType() {
        return "LABEL_DETECTION";
    }

    @Override
    public String getUrl() {
        return getHost() + "v1/images:annotate?key=" + getKey();
    }

    @Override
    public List<TagModel> build(String json) {

        List<TagModel> tagModels = new ArrayList<>();
        // Gson fills these private nested classes by field name, and fields missing from the JSON
        // stay null or zero.
        Detect detect = new Gson().fromJson(json, Detect.class);
        if (detect.responses.isEmpty()) {
            return tagModels;
        }

        // Only the first response is read, matching the single request that GoogleRequestModel
        // sends.
        Responses base = detect.responses.get(0);
        // When the reply has no labels the result is an empty list.
        if (base.labelAnnotations == null) {
            return tagModels;
        }
        for (LabelAnnotations label : base.labelAnnotations) {
            // The threshold is tested before the count, so a low label is skipped and is never
            // counted. With a threshold of 0.5, best 2 and scores 0.9, 0.4, 0.8, 0.7, the tags are
            // 0.9 and 0.8, and the loop stops at 0.7. A best of 0 returns an empty list.
            if (label.score < getThreshold()) {
                continue;
            }
            if (tagModels.size() >= getBest()) {
                break;
            }
            TagModel tag = new TagModel(label.description, label.score);
            tagModels.add(tag);
        }

        return tagModels;
    }

    private class Detect {
        List<Responses> responses;
    }

    private class Responses {
        List<LabelAnnotations> labelAnnotations;

    }

    private class LabelAnnotations {
        String mid;
        String description;
        float score;
        float topicality;
    }
}
