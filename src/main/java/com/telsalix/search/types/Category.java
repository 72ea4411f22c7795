package com.telsalix.search.types;

import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.audio.AudioGraphPreview;
import com.telsalix.search.preview.digital.DigitalPreview;
import com.telsalix.search.preview.image.HeicPreview;
import com.telsalix.search.preview.image.ImagePreview;
import com.telsalix.search.preview.vector.VectorPreview;
import com.telsalix.search.preview.video.VideoPreview;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * File categories with their preview class. Each category is also the catch-all type of its
 * group in the types filter: files of the category that match none of its known types.
 */
public enum Category implements EnumTypes {
    AUDIO(AudioGraphPreview.class),
    /**
     * A null preview class makes supportsPreview false.
     */
    COMPRESS(null),
    DIGITAL(DigitalPreview.class),
    EXECUTABLE(null),
    HEIC(HeicPreview.class),
    IMAGE(ImagePreview.class),
    PACKAGE(null),
    SOURCE(null),
    UNKNOWN(null),
    UNKNOWN_TEXT(null),
    VECTOR(VectorPreview.class),
    VIDEO(VideoPreview.class);

    private final Class<? extends DefaultPreview> previewClass;

    Category(Class<? extends DefaultPreview> previewClass) {
        this.previewClass = previewClass;
    }

    public Class<? extends DefaultPreview> getPreviewClass() {
        return previewClass;
    }

    public boolean supportsPreview() {
        return previewClass != null;
    }

    /**
     * @return the known types of this category followed by the category itself (catch-all)
     */
    public EnumTypes[] getTypes() {
        // The switch expression must cover every constant, so a new category does not compile
        // until it gets a case here. values() returns a new array on each call.
        EnumTypes[] known = switch (this) {
            case AUDIO -> AudioTypes.values();
            case COMPRESS -> CompressTypes.values();
            case DIGITAL -> DigitalTypes.values();
            case EXECUTABLE -> ExecutableTypes.values();
            case HEIC -> HeicTypes.values();
            case IMAGE -> ImageTypes.values();
            case PACKAGE -> PackageTypes.values();
            case SOURCE -> SourceTypes.values();
            case VECTOR -> VectorTypes.values();
            case VIDEO -> VideoTypes.values();
            case UNKNOWN, UNKNOWN_TEXT -> new EnumTypes[0];
        };
        // The category goes last so that parse tries the known types first. AUDIO gives its 13
        // types plus AUDIO, 14 entries.
        return Stream.concat(Arrays.stream(known), Stream.of(this)).toArray(EnumTypes[]::new);
    }

    /**
     * @return the known type matching the content type's MIME type and extension, else this category
     */
    public EnumTypes parse(ContentType contentType) {
        // The category entry itself never matches, because its MIME and extension are null. The
        // loop then falls through to return this.
        for (EnumTypes t : getTypes()) {
            if (t.isMatch(contentType.getMime(), contentType.getExt())) {
                return t;
            }
        }
        return this;
    }

    @Override
    public Category getCategory() {
        return this;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getExt() {
        return null;
    }

    @Override
    public Mime getMime() {
        return null;
    }

    @Override
    public String getID() {
        // Overrides the default, which would give AUDIOAUDIO for AUDIO.
        return name();
    }
}
