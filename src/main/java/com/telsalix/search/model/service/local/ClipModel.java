/*
 * Sends an image to a tenant-configured HTTP tagging service and turns its JSON reply into
 * TagModel entries. Host, key, service, language, threshold and tag limit are read from the
 * tenant's configuration once, at construction. fetch encodes the image through ClipRequestModel,
 * posts it to the analyse endpoint and passes the body to build, which ranks, filters and trims
 * the tags. isUp and isReady both probe the info endpoint.
 */
package com.telsalix.search.model.service.local;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

public class ClipModel extends TenantModel implements IDetectModel {

    /**
     * Field initializers run after super(tenant) returns, so getTenant() is usable here.
     */
    private final String host = SystemConfigurations.tenant(getTenant()).getAutoDetectHost();
    private final String key = SystemConfigurations.tenant(getTenant()).getAutoDetectKey();
    private final String service = SystemConfigurations.tenant(getTenant()).getAutoDetectService();
    private final String lang = SystemConfigurations.tenant(getTenant()).getAutoDetectLang();
    private final float threshold = SystemConfigurations.tenant(getTenant()).getAutoThreshold();
    private final int best = SystemConfigurations.tenant(getTenant()).getAutoBest();

    public ClipModel(Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getName() {
        return "Clip - image tagging";
    }

    @Override
    public boolean isUp() {
        String url = getHost() + "info";
        try {
            HttpResponse<String> response = Unirest.get(url).asString();
            HSException.check(response);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stricter than isUp: the info JSON must also hold clip_model_ready set to true; a missing
     * key, false, an unparsable body or any exception gives false.
     */
    public boolean isReady() {
        String url = getHost() + "info";
        try {
            HttpResponse<String> response = Unirest.get(url).asString();
            HSException.check(response);
            String json = response.getBody();
            JsonObject j = new Gson().fromJson(json, JsonObject.class);
            return (j.has("clip_model_ready") && j.get("clip_model_ready").getAsBoolean());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getHost() {
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public String getLang() {
        return lang;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getService() {
        return service;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException {

        ClipRequestModel request = new ClipRequestModel(image);
        String imageData = request.getData();
        String url = getHost() +"api/tag/analyse";
        String modelType = getService();
        String apiKey = getKey();
        JsonObject body = new JsonObject();
        body.addProperty("image_base64", imageData);
        String bodyJson = body.toString();
        // The service name goes as the model_type query parameter, the key as the x-api-key
        // header, and the image as a data URI in the JSON body.
        HttpResponse<String> response = Unirest.
                post(url)
                .queryString("model_type", modelType)
                .header("Content-Type","application/json")
                .header("Accept","application/json")
                .header("x-api-key", apiKey)
                .body(bodyJson)
                .asString();
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = new Gson().fromJson(json, Detect.class);
        // A reply with no tags yields an empty list, not null.
        if(detect.tags == null || detect.tags.isEmpty()) {
            return tagModels;
        }
        // highest confidence first, keep those above the threshold up to the best count
        List<Tag> sorted = detect.tags.stream().sorted(Comparator.comparingDouble((Tag t) -> t.confidence)
                .reversed()).collect(Collectors.toList());
        for (Tag t : sorted) {
                // A tag equal to the threshold is kept. With threshold 0.3 and best 2, confidences
                // 0.2, 0.9, 0.5, 0.4 sort to 0.9, 0.5, 0.4, 0.2; 0.9 and 0.5 are added, then the
                // size reaches 2 and the loop stops.
                if ( t.confidence < getThreshold()) {
                    continue;
                }
                tagModels.add(new TagModel(t.tag, t.confidence));
            // Checked only after an add, so a best of 0 still returns one passing tag.
            if (tagModels.size() >= getBest()) {
                break;
            }
        }
        return tagModels;
    }


    private static class Detect {
        List<Tag> tags;
    }

    private static class Tag {
        public String tag;
        public float confidence;
    }

}
