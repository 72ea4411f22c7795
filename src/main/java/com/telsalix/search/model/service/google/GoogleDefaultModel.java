/*
 * Sends images to a remote annotate service and turns the replies into tags, shared by the label
 * and text detection models. The constructor copies the tenant's auto-detect host, key, language,
 * threshold and best limit into final fields. A subclass supplies the URL, the feature type and
 * the parsing. fetch builds a GoogleRequestModel from the image and this model, posts its JSON,
 * checks the reply and passes the body to the subclass's build. isUp posts an empty request and
 * reports any failure as a logged warning and false rather than an exception.
 */
package com.telsalix.search.model.service.google;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.DefaultModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GoogleDefaultModel extends TenantModel implements IDetectModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleDefaultModel.class);

    private final String host;
    private final String lang;
    private final String key;
    private final float threshold;
    private final int best;

    /**
     * Each setting is read once here, so an existing instance keeps the values it was built with.
     */
    public GoogleDefaultModel(Tenant tenant) throws HSException {
        super(tenant);
        host = SystemConfigurations.tenant(getTenant()).getAutoDetectHost();
        lang = SystemConfigurations.tenant(getTenant()).getAutoDetectLang();
        key = SystemConfigurations.tenant(getTenant()).getAutoDetectKey();
        threshold = SystemConfigurations.tenant(getTenant()).getAutoThreshold();
        best = SystemConfigurations.tenant(getTenant()).getAutoBest();
    }

    abstract String getUrl();

    abstract String getType();

    abstract List<TagModel> build(String json);

    @Override
    public boolean isUp() {
        try {
            // The empty body is enough to probe the endpoint. Any reply that HSException.check
            // rejects, or any transport failure, counts as down.
            HttpResponse<String> response = Unirest.post(getUrl()).asString();
            HSException.check(response);
            return true;
        } catch (HSException | UnirestException e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException {
        // The request is given this model so it can read getType and put this subclass's feature
        // into the body.
        DefaultModel request = new GoogleRequestModel(image, this);
        HttpResponse<String> response = Unirest.post(getUrl()).body(request.toJson()).asString();

        // The check runs before the body is read, so a rejected reply raises HSException and never
        // reaches build.
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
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
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    @Override
    public String getKey() {
        return key;
    }
}
