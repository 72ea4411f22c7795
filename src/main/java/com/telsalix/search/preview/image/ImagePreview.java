/*
 * Decodes the temp file with ImageIO once at construction and keeps the image and its width and
 * height, so render returns the same instance on every call.
 */
package com.telsalix.search.preview.image;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImagePreview
    extends DefaultPreview {

    private final BufferedImage image;
    private final int width;
    private final int height;

    public ImagePreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType) throws Exception {
        super(tenant, tmp, fileSpec, contentType);
        // A format with no ImageIO reader yields null here, and reading the width then throws.
        image = ImageIO.read(getTmp());
        width =  image.getWidth();
        height = image.getHeight();
    }

    @Override
    public PixelModel getPixelData() {
        return new PixelModel(width, height);
    }

    @Override
    public BufferedImage render() throws Exception {
        return image;

    }
}
