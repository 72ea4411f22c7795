/*
 * Picks a text recognition back end from the tenant's OCR setting at construction and forwards
 * images to it. An empty setting leaves the model null, so fetch returns an empty list and the
 * base class reports a warning status and "Disabled". An unknown name throws HSRequestException.
 * Unlike DetectFactory, it asks for no AI terms, does not retry, and passes the caller's stream
 * straight through.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.aws.RekognitionOcrModel;
import com.telsalix.search.model.service.azure.AzureOcrModel;
import com.telsalix.search.model.service.google.GoogleOcrModel;
import com.telsalix.search.model.service.mock.MockedOcrModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

public class OcrFactory extends ServiceFactory {

    private final IOcrModel model;

    public OcrFactory(Tenant tenant) throws HSException {
        super(tenant);
        // initModel reads getTenant, so it can only run after super(tenant) has stored the tenant.
        this.model = initModel();
    }

    public List<TagModel> fetch(InputStream image) throws UnirestException, IOException, HSException, InterruptedException {
        if (model == null) {
            return new ArrayList<>();
        }
        return model.fetch(image);
    }

    private IOcrModel initModel() throws HSException {
        String model = SystemConfigurations.tenant(getTenant()).getOcrModel();
        Tenant tenant = getTenant();
        return switch (model) {
            case "" -> null;
            case "MockedOcrModel" -> new MockedOcrModel(tenant);
            case "AzureOcrModel" -> new AzureOcrModel(tenant);
            case "RekognitionOcrModel" -> new RekognitionOcrModel(tenant);
            case "GoogleOcrModel" -> new GoogleOcrModel(tenant);
            default ->
                    throw new HSRequestException("OcrFactory does not support class: " + model);
        };
    }

    @Override
    public IServiceModel get() {
        return this.model;
    }
}
