/*
 * Picks an image tag detection back end from the tenant's auto-detect setting when constructed,
 * then runs detection requests through it. An empty setting leaves the model null, so fetch
 * returns an empty list and the ServiceFactory status and description report it as off. The five
 * names in the first switch are refused unless the tenant has accepted the AI terms, while
 * MockedTagsModel and ClipModel skip that check. Detection calls go through Service.retry with the
 * image buffered in memory.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.aws.RekognitionLabelsModel;
import com.telsalix.search.model.service.azure.AzureObjectsModel;
import com.telsalix.search.model.service.azure.AzureTagsModel;
import com.telsalix.search.model.service.google.GoogleLabelModel;
import com.telsalix.search.model.service.local.ClipModel;
import com.telsalix.search.model.service.mock.MockedTagsModel;
import com.telsalix.search.model.service.openai.OpenAiDetectModel;
import com.telsalix.search.service.Service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

import org.apache.commons.io.IOUtils;

public class DetectFactory extends ServiceFactory {

    /**
     * Both image sides must reach this many pixels.
     */
    private static final int MIN_SIZE = 80;
    private final IDetectModel model;

    public DetectFactory(Tenant tenant) throws HSException {
        super(tenant);
        this.model = initModel();
    }

    public List<TagModel> fetch(InputStream image) throws UnirestException, IOException, HSException, InterruptedException {
        if (model == null) {
            return new ArrayList<>();
        }
        // The stream is read fully once, so each call of the retried lambda gets a fresh
        // ByteArrayInputStream that starts at the first byte.
        byte[] bytes = IOUtils.toByteArray(image);

        return Service.retry(() -> model.fetch(new ByteArrayInputStream(bytes)), 5, 5000);
    }

    public static boolean checkSize(BufferedImage img) {
        // For example, 80 by 120 passes, while 80 by 79 fails because the height is short.
        return img.getWidth() >= MIN_SIZE && img.getHeight() >= MIN_SIZE;
    }

    private IDetectModel initModel() throws HSException {
        String model = SystemConfigurations.tenant(getTenant()).getAutoDetectModel();
        // This first switch only checks the terms; the second one builds the model.
        switch (model) {
            case "AzureTagsModel":
            case "AzureObjectsModel":
            case "GoogleLabelModel":
            case "RekognitionLabelsModel":
            case "OpenAiDetectModel":
                if (!SystemConfigurations.tenant(getTenant()).hasAcceptedAiTerms()) {
                    throw new HSRequestException("AI terms have not been accepted. Please accept the terms to use this feature.");
                }
                break;
        }

        Tenant tenant = getTenant();
        return switch (model) {
            case "" -> null;
            case "MockedTagsModel" -> new MockedTagsModel(tenant);
            case "AzureTagsModel" -> new AzureTagsModel(tenant);
            case "AzureObjectsModel" -> new AzureObjectsModel(tenant);
            case "GoogleLabelModel" -> new GoogleLabelModel(tenant);
            case "RekognitionLabelsModel" -> new RekognitionLabelsModel(tenant);
            case "OpenAiDetectModel" -> new OpenAiDetectModel(tenant);
            case "ClipModel" -> new ClipModel(tenant);
            default ->
                    throw new HSRequestException("DetectFactory does not support class: " + model);
        };
    }

    @Override
    public IServiceModel get() {
        return this.model;
    }
}
