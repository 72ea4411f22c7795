/*
 * Shared base for the Azure Computer Vision detection models. The constructor copies the tenant's
 * auto-detect host, language, key, threshold and best count into final fields. fetch reads the
 * whole input into memory and posts it as an octet stream to the URL the subclass gives. It then
 * checks the response with HSException.check and passes the body to the subclass's build. getHost
 * validates and normalizes the host, and both isUp and the subclasses' getUrl build on it.
 */
package com.telsalix.search.model.service.azure;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AzureDefaultModel extends TenantModel implements IDetectModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDefaultModel.class);
    private final String host;
    private final String lang;
    private final String key;
    private final float threshold;
    private final int best;

    /**
     * Settings are read once and held in final fields, so an instance keeps the configuration it
     * was built with.
     */
    public AzureDefaultModel(final Tenant tenant) throws HSException {
        super(tenant);
        this.host = SystemConfigurations.tenant(tenant).getAutoDetectHost();
        this.lang = SystemConfigurations.tenant(tenant).getAutoDetectLang();
        this.key = SystemConfigurations.tenant(tenant).getAutoDetectKey();
        this.threshold = SystemConfigurations.tenant(tenant).getAutoThreshold();
        this.best = SystemConfigurations.tenant(tenant).getAutoBest();
    }

    /**
     * Subclasses build this on getHost, so they inherit its protocol check and trailing-slash
     * handling.
     */
    public abstract String getUrl() throws HSException;

    /**
     * Package-private; called by fetch only after HSException.check has accepted the response,
     * with the raw body.
     */
    abstract List<TagModel> build(final String responseJson);

    @Override
    public boolean isUp() {
        try {
            final String url = this.getHost() + "vision/v3.2/models";
            final HttpResponse<String> res = Unirest.get(url)
                    .header("Ocp-Apim-Subscription-Key", this.getKey())
                    .asString();
            
            HSException.check(res);
            return true;
            
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public List<TagModel> fetch(InputStream content) throws
            UnirestException,
            HSException,
            IOException,
            InterruptedException {
        // The whole image is held in memory before the request is sent.
        byte[] bytes = IOUtils.toByteArray(content);

        HttpResponse<String> response = Unirest.post(this.getUrl())
                .header("Ocp-Apim-Subscription-Key", this.getKey())
                .header("Content-Type", "application/octet-stream")
                .body(bytes)
                .asString();

        HSException.check(response);

        final String responseJson = response.getBody();
        return build(responseJson);
    }

    @Override
    public String getHost() throws HSRequestException {
        if (!this.host.startsWith("http")) {
            throw new HSRequestException("Azure host missing protocol http(s)");
        } else {
            return this.host.endsWith("/") ? this.host : this.host + "/";
        }
    }

    @Override
    public float getThreshold() {
        return this.threshold;
    }

    @Override
    public int getBest() {
        return this.best;
    }

    @Override
    public String getLang() {
        return this.lang;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    /**
     * Gson target for the image size block of a response; subclasses use its width and height to
     * normalize coordinates.
     */
    public class Metadata {

        int height;
        int width;
        String format;
    }
}
