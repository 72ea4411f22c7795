/*
 * Lists compressed archive formats and tells whether a MIME type is one of them. isCompress
 * compares the MIME type alone, so the extensions count only under the isMatch rule used by
 * category parsing.
 */
package com.telsalix.search.types;

/**
 * Compressed archives; recognised by MIME type.
 */
public enum CompressTypes implements EnumTypes {

    _ZIP("zip", "application/zip"),
    /**
     * _GZ and _TGZ share application/gzip, so isCompress treats both alike while isMatch still
     * tells them apart by extension.
     */
    _GZ("gz", "application/gzip"),
    _TGZ("tgz", "application/gzip"),
    _BZ2("bz2", "application/x-bzip2"),
    _XZ("xz", "application/x-xz"),
    _7Z("7z", "application/x-7z-compressed"),
    _RAR("rar", "application/x-rar-compressed"),
    _TAR("tar", "application/x-tar"),
    _Z("z", "application/x-compress"),
    _ZST("zst", "application/zstd");

    private final String ext;
    private final Mime mime;

    CompressTypes(String ext, String mimeStr) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
    }

    @Override
    public Category getCategory() {
        return Category.COMPRESS;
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
     * Mime.equals compares type and subtype, so a null or unlisted MIME type gives false.
     */
    public static boolean isCompress(Mime mime) {
        for (CompressTypes t : values()) {
            if (t.mime.equals(mime)) return true;
        }
        return false;
    }
}
