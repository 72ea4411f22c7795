/*
 * Loads an image and, on render, draws recognised-text tags onto it. Each tag's positions become a
 * polygon that is outlined in black, filled with translucent grey and labelled with the tag text.
 * addTags must be called before render. Drawing changes the loaded image itself, so each render
 * call paints over the earlier result.
 */
package com.telsalix.search.preview.render;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.model.service.TagModel;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class OcrPreview
    extends DefaultPreview {

    private final BufferedImage image;
    private final int width;
    private final int height;

    /**
     * Stays null until addTags is called; render iterates it without a check.
     */
    private List<TagModel> tags;

    public OcrPreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType) throws IOException {
        super(tenant, tmp, fileSpec, contentType);
        image = ImageIO.read(tmp);
        width =  image.getWidth();
        height = image.getHeight();

    }

    public void addTags(List<TagModel> tags) {
        this.tags = tags;
    }

    @Override
    public PixelModel getPixelData() {
        return new PixelModel(width, height);
    }

    @Override
    public BufferedImage render() {

        Graphics2D g2d = image.createGraphics();

        //turn on rendering to be anti-aliased
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        for (TagModel tag : tags) {

            Polygon polygon = new Polygon();

            for (Point2D.Float pos : tag.getPositions()) {

                // Positions are fractions of the image size: x 0.25 on an 800-pixel width gives
                // 200, and the cast truncates.
                int x = (int) (width * pos.x);
                int y = (int) (height * pos.y);

                polygon.addPoint(x, y);

            }

            g2d.setColor(new Color(0x000000));
            g2d.drawPolygon(polygon);

            // Alpha 64 of 255 leaves the text underneath visible through the fill.
            g2d.setColor(new Color(204, 204, 204, 64));
            g2d.fillPolygon(polygon);

            g2d.setColor(new Color(0x202020));
            g2d.setFont(new Font("Default", Font.PLAIN, 20));
            // The string's baseline sits on the polygon's bounding-box top, so the label appears
            // just above the region.
            g2d.drawString(tag.getTag(), polygon.getBounds().x, polygon.getBounds().y);

        }

        g2d.dispose();

        g2d.drawImage(image, 1, 1, image.getWidth(), image.getHeight(), null);

        return image;

    }
}
