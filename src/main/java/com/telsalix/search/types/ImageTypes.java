/*
 * Lists the raster image formats the service knows as extension plus MIME type pairs. It answers
 * whether a detection is one of them and gives the sorted capability list.
 */
package com.telsalix.search.types;

import com.telsalix.search.model.Capability;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Known image types (read with ImageIO).
 */
public enum ImageTypes implements EnumTypes {

    /**
     * _JPG and _JPEG share image/jpeg. Both are needed because isMatch also compares the
     * extension, so dropping one would leave files with that extension unmatched.
     */
    _JPG("jpg", "image/jpeg"),
    _JPEG("jpeg", "image/jpeg"),
    _PNG("png", "image/png"),
    _GIF("gif", "image/gif"),
    _BMP("bmp", "image/bmp"),
    _TIF("tif", "image/tiff"),
    _TIFF("tiff", "image/tiff"),
    _PBM("pbm", "image/x-portable-bitmap"),
    _PGM("pgm", "image/x-portable-graymap"),
    _PPM("ppm", "image/x-portable-pixmap");

    private final String ext;
    private final Mime mime;

    ImageTypes(String ext, String mimeStr) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
    }

    @Override
    public Category getCategory() {
        return Category.IMAGE;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Mime getMime() {
        return mime;
    }

    public static List<Capability> getCapabilities() {
        return Arrays.stream(values())
                .map(e -> new Capability(e.ext, e.mime))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Both parts must match a single entry: photo.jpeg detected as image/jpeg passes through
     * _JPEG, while photo.jpeg detected as image/png fails because _PNG wants png.
     */
    public static boolean isImage(Mime mime, String ext) {
        for (ImageTypes t : values()) {
            if (t.isMatch(mime, ext)) return true;
        }
        return false;
    }
}
