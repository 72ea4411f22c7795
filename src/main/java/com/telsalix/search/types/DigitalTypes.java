/*
 * Maps digital documents and application files to the DigitalModel that renders their thumbnails,
 * keyed by extension plus MIME type. isDigital and parse scan the same entries with the same rule,
 * so parse throws exactly where isDigital answers false. Each constant builds its own model
 * instance when the enum loads. Entries may repeat an extension or a MIME type, so one format can
 * be reached from several detections.
 */
package com.telsalix.search.types;

import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.model.Capability;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.digital.BasicDigitalModel;
import com.telsalix.search.preview.digital.BlenderModel;
import com.telsalix.search.preview.digital.DigitalModel;
import com.telsalix.search.preview.digital.UassetModel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Digital documents and application files, each with the model that renders its thumbnail.
 */
public enum DigitalTypes implements EnumTypes {

    _PDF("pdf", "application/pdf", new BasicDigitalModel()),
    _AI("ai", "application/illustrator", new BasicDigitalModel()),
    _EPS("eps", "application/postscript", new BasicDigitalModel()),
    _DOC("doc", "application/msword", new BasicDigitalModel()),
    _DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", new BasicDigitalModel()),
    _XLS("xls", "application/vnd.ms-excel", new BasicDigitalModel()),
    _XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new BasicDigitalModel()),
    _PPT("ppt", "application/vnd.ms-powerpoint", new BasicDigitalModel()),
    _PPTX("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", new BasicDigitalModel()),
    _ODT("odt", "application/vnd.oasis.opendocument.text", new BasicDigitalModel()),
    _RTF("rtf", "application/rtf", new BasicDigitalModel()),
    /**
     * Blender files are reached under three MIME types, the bare octet-stream and the two
     * compressed forms, and all three use BlenderModel, so the detection a file gets does not
     * change its renderer.
     */
    _BLEND("blend", "application/octet-stream", new BlenderModel()),
    _BLEND1("blend", "application/gzip", new BlenderModel()),
    _BLEND2("blend", "application/zstd", new BlenderModel()),
    /**
     * _UASSET shares application/octet-stream with _BLEND, so the extension alone picks between
     * them: data.uasset detected as application/octet-stream skips _BLEND, whose extension is
     * blend, and lands here.
     */
    _UASSET("uasset", "application/octet-stream", new UassetModel());

    private final DigitalModel model;
    private final String ext;
    private final Mime mime;

    DigitalTypes(String ext, String mimeStr, DigitalModel model) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
        this.model = model;
    }

    public DigitalModel getModel() {
        return model;
    }

    @Override
    public Category getCategory() {
        return Category.DIGITAL;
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
     * The three Blender entries give three capabilities with the same extension and different MIME
     * types.
     */
    public static List<Capability> getCapabilities() {
        return Arrays.stream(values())
                .map(e -> new Capability(e.ext, e.mime))
                .sorted()
                .collect(Collectors.toList());
    }

    public static boolean isDigital(Mime mime, String ext) {
        for (DigitalTypes t : values()) {
            if (t.isMatch(mime, ext)) return true;
        }
        return false;
    }

    /**
     * Returns the first entry in declaration order that matches both MIME type and extension. With
     * no match it throws, unlike Category.parse, which falls back to the category.
     */
    public static DigitalTypes parse(ContentType contentType) throws HSModelException {
        for (DigitalTypes t : values()) {
            if (t.isMatch(contentType.getMime(), contentType.getExt())) return t;
        }
        throw new HSModelException("Digital type unknown: " + contentType);
    }
}
