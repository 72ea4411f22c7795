package com.telsalix.search.types;

/**
 * A known file type (extension and MIME type) of a {@link Category}.
 */
public interface EnumTypes {

    Category getCategory();

    String getName();

    String getExt();

    Mime getMime();

    /**
     * @return id used in the types filter, unique across categories (e.g. {@code VIDEO_MP4})
     */
    default String getID() {
        // Constant names start with an underscore, so no separator is needed: VIDEO and _MP4 give
        // VIDEO_MP4.
        return getCategory().name() + getName();
    }

    /**
     * @return true if both the MIME type and the extension (ignoring case) are those of this type
     */
    default boolean isMatch(Mime mime, String ext) {
        // The MIME is compared exactly and the extension ignoring case. A null argument or a null
        // field gives false.
        return getMime() != null && getMime().equals(mime) && getExt() != null && getExt().equalsIgnoreCase(ext);
    }
}
