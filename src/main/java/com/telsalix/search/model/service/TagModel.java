/*
 * A detected tag with a confidence and optional positions; contains treats another tag as a
 * minimum to meet, and byConfidence sorts the strongest first.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.model.DefaultModel;

import java.awt.geom.Point2D;
import java.util.Comparator;
import java.util.List;

public class TagModel extends DefaultModel {
    private String tag;
    private float confidence;
    private List<Point2D.Float> positions;

    public TagModel() {
    }

    public TagModel(String tag, float confidence) {
        // Each punctuation mark becomes a comma before trimming, and one trailing comma is
        // dropped: "car." gives "car" and "rock-n-roll!" gives "rock,n,roll", while "a.." keeps
        // "a,".
        String safeTag = tag.replaceAll("\\p{Punct}", ",").trim();
        safeTag = (safeTag.endsWith(",")) ? safeTag.substring(0, safeTag.length() - 1) : safeTag;
        this.tag = safeTag;
        this.confidence = confidence;
    }

    public String getTag() {
        return tag;
    }

    public float getConfidence() {
        return confidence;
    }

    public List<Point2D.Float> getPositions() {
        return positions;
    }

    public void setPositions(List<Point2D.Float> positions) {
        this.positions = positions;
    }

    public boolean contains(TagModel tagModel) {
        float threshold = tagModel.getConfidence();
        String text = tagModel.getTag();

        if (!tag.equalsIgnoreCase(text)) {
            return false;
        }
        // True when the names match ignoring case and this confidence is at least the other's; a
        // NaN threshold lets any confidence pass.
        return !(this.confidence < threshold);
    }

    public static Comparator<TagModel> byConfidence() {
        return Comparator.comparing(TagModel::getConfidence).reversed();
    }
}
