/*
 * Text detection requests TEXT_DETECTION and walks the first response's full-text tree of pages,
 * blocks, paragraphs and words. It emits one tag for each word inside a TEXT block. The tag's text
 * is the word's symbols joined together and its score is fixed at 1.0. Its positions are the
 * word's bounding-box vertices scaled to fractions of that page's width and height.
 */
package com.telsalix.search.model.service.google;

import com.google.gson.Gson;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IOcrModel;
import com.telsalix.search.model.service.TagModel;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class GoogleOcrModel extends GoogleDefaultModel implements IOcrModel {

    public GoogleOcrModel(Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getName() {
        return "Google Vision - Optical Character Recognition";
    }

    @Override
    String getType() {
        return "TEXT_DETECTION";
    }

    @Override
    String getUrl() {
        return getHost() + "v1/images:annotate?key=" + getKey();
    }

    @Override
    List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Ocr ocr = new Gson().fromJson(json, Ocr.class);

        if (ocr.responses.isEmpty()) {
            return tagModels;
        }

        Response base = ocr.responses.get(0);
        FullTextAnnotation full = base.fullTextAnnotation;
        // A reply without fullTextAnnotation, meaning no text was found, gives an empty list.
        if (full == null) {
            return tagModels;
        }
        for (Page page : full.pages) {
            // Each page's own size is captured so every word is scaled against the page it sits
            // on.
            int height = page.height;
            int width = page.width;
            for (Block block : page.blocks) {
                // Putting the constant first means a block with a null blockType is skipped rather
                // than throwing.
                if (!"TEXT".equals(block.blockType)) {
                    continue;
                }
                for (Paragraph paragraph : block.paragraphs) {
                    for (Word word : paragraph.words) {
                        // Symbols are joined with no separator, so "c", "a", "t" becomes "cat".
                        String text = "";
                        for (Symbol symbol : word.symbols) {
                            text += symbol.text;
                        }
                        BoundingBox box = word.boundingBox;
                        // The score is fixed at 1.0, and neither the threshold nor the best limit
                        // is applied to OCR words.
                        TagModel tag = new TagModel(text, 1.0f);
                        List<Point2D.Float> points = calculatePoints(box, height, width);
                        tag.setPositions(points);
                        tagModels.add(tag);
                    }
                }
            }

        }

        return tagModels;
    }

    // Converts pixel vertices to coordinates relative to the page size.
    private static List<Point2D.Float> calculatePoints(BoundingBox box, int height, int width) {
        List<Point2D.Float> points = new ArrayList<>();
        // One point is made for each vertex, in the order the reply lists them.
        for (Vertex v : box.vertices) {
            // The cast comes before the division so the fraction is kept, e.g. x 300 on a width of
            // 1200 gives 0.25. Because this is float division, a zero width yields infinity or NaN
            // instead of throwing.
            float x = (float) v.x / width;
            float y = (float) v.y / height;
            Point2D.Float p = new Point2D.Float(x, y);
            points.add(p);
        }
        return points;
    }

    private class Ocr {
        List<Response> responses;
    }

    private class Response {
        List<TextAnnotation> textAnnotations;
        FullTextAnnotation fullTextAnnotation;
    }


    private class TextAnnotation {
        String locale;
        String description;
        BoundingPoly boundingPoly;
    }

    private class FullTextAnnotation {
        List<Page> pages;
    }

    private class Page {
        Property property;
        int width;
        int height;
        List<Block> blocks;
    }

    private class Property {
        List<DetectedLanguage> detectedLanguages;
    }

    private class DetectedLanguage {
        String languageCode;
        float confidence;
    }

    private class Block {
        BoundingBox boundingBox;
        List<Paragraph> paragraphs;
        String blockType;
    }

    private class BoundingBox {
        List<Vertex> vertices;
    }

    private class Paragraph {
        List<Word> words;
    }

    private class Word {
        Property property;
        BoundingBox boundingBox;
        List<Symbol> symbols;
    }

    private class Symbol {
        BoundingBox boundingBox;
        String text;
    }

    private class BoundingPoly {
        List<Vertex> vertices;
    }

    private class Vertex {
        /**
         * Gson leaves a coordinate missing from the JSON at 0.
         */
        int x;
        int y;
    }
}
