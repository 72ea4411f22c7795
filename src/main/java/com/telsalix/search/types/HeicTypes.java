/*
 * Lists the HEIF family image formats and tells whether a file extension, ignoring case, is one of
 * them. isHeif never looks at the MIME type.
 */
package com.telsalix.search.types;

/**
 * HEIF family images (converted with ImageMagick); recognised by extension.
 */
public enum HeicTypes implements EnumTypes {

    _HEIC("heic", "image/heic"),
    _HEIF("heif", "image/heif"),
    _AVIF("avif", "image/avif");

    private final String ext;
    private final Mime mime;

    HeicTypes(String ext, String mimeStr) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
    }

    @Override
    public Category getCategory() {
        return Category.HEIC;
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

    /**
     * Upper case such as HEIC still matches. A null extension returns false, because
     * equalsIgnoreCase treats null as unequal.
     */
    public static boolean isHeif(String ext) {
        for (HeicTypes t : values()) {
            if (t.ext.equalsIgnoreCase(ext)) return true;
        }
        return false;
    }
}
