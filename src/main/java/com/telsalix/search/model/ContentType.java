package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.Preview;
import com.telsalix.search.types.AudioTypes;
import com.telsalix.search.types.Category;
import com.telsalix.search.types.CompressTypes;
import com.telsalix.search.types.DigitalTypes;
import com.telsalix.search.types.ExecutableTypes;
import com.telsalix.search.types.HeicTypes;
import com.telsalix.search.types.ImageTypes;
import com.telsalix.search.types.Mime;
import com.telsalix.search.types.PackageTypes;
import com.telsalix.search.types.SourceTypes;
import com.telsalix.search.types.VectorTypes;
import com.telsalix.search.types.VideoTypes;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * The ContentType stores the necessary data  to identify and preview a file.
 */
public class ContentType {
    /**
     * Mime, extension and category are fixed at construction. The category is computed once from
     * the first two.
     */
    private final Mime mime;
    private final String ext;

    private final Category category;

    public ContentType(Mime mime, String ext) {
        this.mime = mime;
        this.ext = ext;
        this.category = parse();
    }

    public ContentType(VectorTypes vector) {
        this.mime = vector.getMime();
        this.ext = vector.getExt();
        this.category = parse();
    }

    public String getExt() {
        return ext;
    }

    public Mime getMime() {
        return mime;
    }

    public Category getCategory() {
        return category;
    }

    //list of netpbm exts
    private static final String[] NETPBM = {"pbm", "pgm", "ppm"};


    /**
     * Gets the preview instance from the category preview class.
     *
     * @param tmp       tmp file to load
     * @param file      IFileSpec with extented params
     * @param tenant    the tenent to connect to
     * @return          Preview
     * @throws NoSuchMethodException        if a constructor is not found
     * @throws InvocationTargetException    if the class instance cannot be invoked
     * @throws InstantiationException       if the class instance cannot be instantiated
     * @throws IllegalAccessException       if the constructor is not accessible
     * @throws NoSuchFieldException         if the preview class is not registred with the type / category
     */
    public Preview getInstance(Tenant tenant, File tmp, IFileSpec file)
            throws NoSuchMethodException, InvocationTargetException, InstantiationException,
            IllegalAccessException, NoSuchFieldException {
        // Some categories have no preview class and cannot be previewed.
        if (this.category.getPreviewClass() == null) {
            throw new NoSuchFieldException("Unknown enum class");
        }
        // The preview class must declare a constructor taking (Tenant, File, IFileSpec,
        // ContentType) in that order, or NoSuchMethodException is thrown.
        Constructor<? extends DefaultPreview> constructor = this.category.getPreviewClass()
                .getDeclaredConstructor(Tenant.class, File.class, IFileSpec.class, ContentType.class);
        return constructor.newInstance(tenant, tmp, file, this);
    }

    /**
     * Guess the category for the mime / ext pair
     *
     * @return category
     */
    private Category parse() {
        // E.g. mime "image/x-portable-anymap" with ext "pnm" returns UNKNOWN. With ext "ppm" it
        // continues down the checks.
        if (mime.toString().startsWith("image/x-portable-") && !Arrays.asList(NETPBM).contains(ext)) {
            /*
             * Any portable mapformat that is not yet implemented gets excluded.
             */
            return Category.UNKNOWN;
        }
        /*
         * First check heic files
         */
        if (HeicTypes.isHeif(ext)) {
            return Category.HEIC;
        }
        /*
         * 1 - Check vector images
         */
        if (VectorTypes.isVector(mime, ext)) {
            return Category.VECTOR;
        }
        /*
         * 2 - Check digital images
         */
        if (DigitalTypes.isDigital(mime, ext)) {
            return Category.DIGITAL;
        }
        /*
         * 3 - Check known video types
         */
        if (VideoTypes.isVideo(mime, ext)) {
            return Category.VIDEO;
        }
        /*
         * 4 - Check known audio types
         */
        if (AudioTypes.isAudio(mime, ext)) {
            return Category.AUDIO;
        }
        /*
         * 5 - Check known image types
         */
        if (ImageTypes.isImage(mime, ext)) {
            return Category.IMAGE;
        }
        /*
         * 6 - Check executables
         */
        if (ExecutableTypes.isExecutable(mime)) {
            return Category.EXECUTABLE;
        }
        /*
         * 7 - Check Packages
         */
        if (PackageTypes.isPackage(mime)) {
            return Category.PACKAGE;
        }
        /*
         * 8 - Check compression
         */
        if (CompressTypes.isCompress(mime)) {
            return Category.COMPRESS;
        }
        /*
         * 9 - Check source files
         */
        if (SourceTypes.isSource(mime, ext)) {
            return Category.SOURCE;
        }
        /*
         * 10 - Check unknown
         */
        return switch (mime.getType()) {
            case "text" -> Category.UNKNOWN_TEXT;
            case "audio" -> Category.AUDIO;
            case "image" -> Category.IMAGE;
            default -> Category.UNKNOWN;
        };
    }

    @Override
    public String toString() {
        return this.category + ":" + this.mime + ":" + this.ext;
    }
}
