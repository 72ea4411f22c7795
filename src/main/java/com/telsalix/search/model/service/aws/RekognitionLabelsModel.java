/*
 * Detects labels in an image through Rekognition, using the tenant's auto-detect settings for
 * region, key, threshold and label count. fetch reads the image stream into memory and sends one
 * DetectLabels request capped by getBest and filtered by getThreshold. It turns each returned
 * label into a TagModel whose confidence is rescaled to the 0..1 range. Threshold and count are
 * read from config on each call.
 */
package com.telsalix.search.model.service.aws;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.DetectLabelsRequest;
import software.amazon.awssdk.services.rekognition.model.DetectLabelsResponse;
import software.amazon.awssdk.services.rekognition.model.Image;
import software.amazon.awssdk.services.rekognition.model.Label;

public class RekognitionLabelsModel extends AWSDefaultModel implements IDetectModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(RekognitionLabelsModel.class);

    public RekognitionLabelsModel(Tenant tenant) {
        super(tenant);
    }

    @Override
    public String getName() {
        return "AWS Rekognition - Label detection";
    }

    @Override
    public String getHost() throws HSException {
        return SystemConfigurations.tenant(getTenant()).getAutoDetectHost();
    }

    @Override
    public String getLang() throws HSException {
        return SystemConfigurations.tenant(getTenant()).getAutoDetectLang();
    }

    @Override
    public String getKey() throws HSException {
        return SystemConfigurations.tenant(getTenant()).getAutoDetectKey();
    }
    @Override
    public boolean isUp() {
        try {
            // Down is reported on any exception, such as an unparsable host, with the message
            // logged.
            return RekognitionClient.serviceMetadata().regions().contains(getRegion());
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }    }

    @Override
    public List<TagModel> fetch(final InputStream stream) throws UnirestException, HSException, IOException {
        // The whole stream is read into memory before the request is built.
        SdkBytes bytes = SdkBytes.fromInputStream(stream);

        Image image = Image.builder().bytes(bytes).build();
        DetectLabelsRequest request = DetectLabelsRequest.builder()
                .image(image)
                .maxLabels(getBest())
                .minConfidence(getThreshold() * 100) //%
                .build();

        DetectLabelsResponse result;
        // A fresh client is built per image and closed once the response is in hand.
        try (RekognitionClient rekognitionClient = getRekognitionClient()) {
            result = rekognitionClient.detectLabels(request);
        }

        List<TagModel> tagModels = new ArrayList<>();
        for (Label label : result.labels()) {
            // This converts back from a percentage, so 87.5 becomes 0.875, matching the scale of
            // getThreshold.
            float confidence = label.confidence() / 100; //%
            TagModel tag = new TagModel(label.name(), confidence);
            tagModels.add(tag);
        }
        return tagModels;
    }

    @Override
    public float getThreshold() throws HSException {
        // This is read as a fraction, since fetch multiplies it by 100.
        return SystemConfigurations.tenant(getTenant()).getAutoThreshold();
    }

    @Override
    public int getBest() throws HSException {
        return SystemConfigurations.tenant(getTenant()).getAutoBest();
    }
}
