/*
 * Reads words from an image with Rekognition text detection, using the same tenant auto-detect
 * settings as label detection. fetch reads the stream into memory and sends an unfiltered
 * DetectText request. It keeps only WORD detections and builds a TagModel for each, carrying the
 * word, its confidence and the corners of its polygon. Threshold and best are fixed at 0 and play
 * no part in the request.
 */
package com.telsalix.search.model.service.aws;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IOcrModel;
import com.telsalix.search.model.service.TagModel;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.DetectTextRequest;
import software.amazon.awssdk.services.rekognition.model.DetectTextResponse;
import software.amazon.awssdk.services.rekognition.model.Image;
import software.amazon.awssdk.services.rekognition.model.Point;
import software.amazon.awssdk.services.rekognition.model.TextDetection;
import software.amazon.awssdk.services.rekognition.model.TextTypes;

public class RekognitionOcrModel extends AWSDefaultModel implements IOcrModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(RekognitionOcrModel.class);

    public RekognitionOcrModel(Tenant tenant) {
        super(tenant);
    }

    @Override
    public String getName() {
        return "AWS Rekognition - Optical Character Recognition";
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
            return RekognitionClient.serviceMetadata().regions().contains(getRegion());
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public List<TagModel> fetch(final InputStream stream) throws HSException, IOException {
        // The whole stream is read into memory before the request is built.
        SdkBytes bytes = SdkBytes.fromInputStream(stream);

        Image image = Image.builder().bytes(bytes).build();
        // No filters are set, so every detection Rekognition finds is returned.
        DetectTextRequest request = DetectTextRequest.builder()
                .image(image)
                .build();

        DetectTextResponse result;
        // A fresh client is built per image and closed after the response arrives.
        try (RekognitionClient rekognitionClient = getRekognitionClient()) {
            result = rekognitionClient.detectText(request);
        }
        List<TagModel> tagModels = new ArrayList<>();
        for (TextDetection text : result.textDetections()) {
            // Rekognition reports both LINE and WORD entries, and LINE entries repeat words
            // already listed; skipping them keeps one tag per word.
            if (text.type() != TextTypes.WORD)
                continue;
            // Confidence stays on Rekognition's 0..100 scale, so 98.2 is stored as 98.2, unlike
            // the label model, which divides by 100.
            TagModel tag = new TagModel(text.detectedText(), text.confidence().floatValue());
            // The tag is added before its positions are set; the list holds the same object, so
            // the positions still end up on it.
            tagModels.add(tag);
            List<Point2D.Float> positions = new ArrayList<>();
            // Polygon coordinates are ratios of image width and height, so x = 0.5 marks the
            // horizontal middle.
            List<Point> points = text.geometry().polygon();
            for (Point point : points) {
                positions.add(new Point2D.Float(point.x(), point.y()));
            }
            tag.setPositions(positions);
        }

        return tagModels;
    }

    @Override
    public float getThreshold() {
        // A fixed 0 is returned, and fetch never reads it.
        return 0;
    }

    @Override
    public int getBest() {
        return 0;
    }
}
