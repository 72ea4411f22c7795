/*
 * Text recognition through the asynchronous read endpoint. fetch posts the image and takes the job
 * address from the Operation-Location header. waitForScan polls that address until the job
 * succeeds, fails or runs out of time. build then flattens pages, lines and words into tags, each
 * with four corner points scaled to its page. Words are filtered only by the threshold; no best
 * cap is applied here.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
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
import java.util.concurrent.TimeUnit;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureOcrModel extends AzureDefaultModel implements IOcrModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureOcrModel.class);

    public AzureOcrModel(final Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getName() {
        return "Azure Computer Vision - Optical Character Recognition";
    }

    @Override
    public String getUrl() throws HSException {
        return this.getHost() +
                "vision/v3.2/read/analyze?model-version=latest";
    }

    /**
     * Replaces the inherited fetch because this POST returns a job location, not results.
     */
    @Override
    public List<TagModel> fetch(InputStream image) throws
            IOException,
            HSException,
            InterruptedException {
        byte[] bytes = IOUtils.toByteArray(image);

        HttpResponse<String> response = Unirest.post(this.getUrl())
                .header("Ocp-Apim-Subscription-Key", this.getKey())
                .header("Content-Type", "application/octet-stream")
                .body(bytes)
                .asString();

        HSException.check(response);

        // The first value of the header is the URL that waitForScan polls for the result.
        final String callUrl = response.getHeaders().get("Operation-Location").get(0);
        final String json = waitForScan(callUrl);

        return build(json);
    }

    private String waitForScan(final String callUrl) throws
            InterruptedException,
            HSException {

        // Polls every 200 ms and takes the delay off the configured timeout; a timeout of 1000
        // gives five polls before the time-out exception. Because the loop is do-while, a timeout
        // of zero or less still polls once.
        int delay = 200;
        long timeout = SystemConfigurations.tenant(getTenant()).getParseTimeout();

        do {
            HttpResponse<JsonNode> jsonResponse = Unirest.get(callUrl)
                    .header("Ocp-Apim-Subscription-Key", this.getKey())
                    .header("Accept", "application/json")
                    .asJson();

            JsonNode json = jsonResponse.getBody();
            // Any status other than succeeded or failed is treated as still running and leads to
            // another wait.
            String status = json.getObject().getString("status");

            if ("succeeded".equals(status)) {
                // The whole polling response is returned, so build parses it from the top level,
                // including status and analyzeResult.
                return json.toPrettyString();
            } else if ("failed".equals(status)) {
                throw new HSException("Azure OCR failed.");
            } else {
                TimeUnit.MILLISECONDS.sleep(delay);
                timeout -= delay;
            }
        } while (timeout > 0);

        throw new HSException("Azure OCR callback time out.");
    }

    @Override
    List<TagModel> build(final String json) {
        final List<TagModel> tagModels = new ArrayList<>();
        final Ocr ocr = new Gson().fromJson(json, Ocr.class);

        // Each page carries its own width and height, so coordinates are normalized per page.
        final List<ReadResult> results = ocr.analyzeResult.readResults;
        for (final ReadResult r : results) {
            for (final Line l : r.lines) {
                for (final Word w : l.words) {
                    if (w.confidence < this.getThreshold()) {
                        continue;
                    }

                    final TagModel tag = new TagModel(w.text, w.confidence);

                    final List<Point2D.Float> points = calculatePoints(w.boundingBox, r.height, r.width);
                    tag.setPositions(points);

                    tagModels.add(tag);
                }
            }
        }
        return tagModels;
    }

    /**
     * boundingBox holds eight values as x,y pairs for four corners; [10,20,110,20,110,60,10,60]
     * with width 200 and height 100 gives (0.05,0.2), (0.55,0.2), (0.55,0.6), (0.05,0.6).
     */
    private static List<Point2D.Float> calculatePoints(final int[] boundingBox, final int height, final int width) {
        final List<Point2D.Float> points = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            final float x = boundingBox[i * 2] / (float) (width);
            final float y = boundingBox[i * 2 + 1] / (float) (height);
            final Point2D.Float p = new Point2D.Float(x, y);
            points.add(p);
        }
        return points;
    }

    /**
     * Mirrors the polling response; only analyzeResult is read by build.
     */
    private class Ocr {
        String status;
        String createdDateTime;
        String lastUpdatedDateTime;
        AnalyzeResult analyzeResult;
    }

    private class AnalyzeResult {
        String version;
        String modelVersion;
        List<ReadResult> readResults;
    }

    private class ReadResult {
        int page;
        float angle;
        int width;
        int height;
        String unit;
        List<Line> lines;
    }

    /**
     * Lines carry no confidence of their own, so filtering happens on each word.
     */
    private class Line {
        int[] boundingBox;
        String text;
        Object appearance;

        List<Word> words;
    }

    private class Word {
        int[] boundingBox;
        String text;
        float confidence;
    }

}
