/*
 * Object detection through the vision detect endpoint. The inherited fetch posts the image, and
 * build turns the JSON into tags. Objects below the threshold are skipped, the list is capped at
 * the best count, and each rectangle becomes two corner points scaled by the image width and
 * height.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class AzureObjectsModel extends AzureDefaultModel implements IDetectModel {

    public AzureObjectsModel(final Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getName() {
        return "Azure Computer Vision - Object detection";
    }

    @Override
    public String getUrl() throws HSException {
        return this.getHost() + "vision/v3.2/detect?model-version=latest";
    }

    @Override
    public List<TagModel> build(final String json) {
        final List<TagModel> tagModels = new ArrayList<>();
        final Detect detect = new Gson().fromJson(json, Detect.class);
        final int height = detect.metadata.height;
        final int width = detect.metadata.width;

        // Response order is kept, and the threshold skip comes before the cap, so only kept
        // objects count toward best. With best at zero the list stays empty.
        for (final Objects o : detect.objects) {
            if (o.confidence < this.getThreshold()) {
                continue;
            }

            if (tagModels.size() >= this.getBest()) {
                break;
            }

            final TagModel tag = new TagModel(o.object, o.confidence);

            final List<Point2D.Float> points = calculatePoints(o.rectangle, height, width);
            tag.setPositions(points);

            tagModels.add(tag);
        }
        return tagModels;
    }

    /**
     * Returns the top-left and bottom-right corners as fractions of the image; width 200, height
     * 100 and rectangle x=50, y=20, w=100, h=40 give (0.25, 0.2) and (0.75, 0.6).
     */
    private static List<Point2D.Float> calculatePoints(final Rectangle rectangle, final int height, final int width) {
        final List<Point2D.Float> points = new ArrayList<>();
        final float x1 = rectangle.x / (float) (width);
        final float y1 = rectangle.y / (float) (height);
        final Point2D.Float p1 = new Point2D.Float(x1, y1);
        points.add(p1);

        final float x2 = (rectangle.x + rectangle.w) / (float) (width);
        final float y2 = (rectangle.y + rectangle.h) / (float) (height);
        final Point2D.Float p2 = new Point2D.Float(x2, y2);
        points.add(p2);
        return points;
    }

    /**
     * Field names match the response JSON keys, which Gson maps by name.
     */
    private class Detect {

        List<Objects> objects;
        String requestId;
        AzureDefaultModel.Metadata metadata;
        String modelVersion;
    }

    private class Objects {

        Rectangle rectangle;
        String object;
        float confidence;
    }

    private class Rectangle {

        int x;
        int y;
        int w;
        int h;
    }

}
