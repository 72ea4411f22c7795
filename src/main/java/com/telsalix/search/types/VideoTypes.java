/*
 * Lists video kinds as extension and parsed MIME pairs, with ts and mp4 each listed twice under
 * different MIME types so that either reported type is accepted; unlike the vector types these
 * carry no preview model and offer no parse.
 */
package com.telsalix.search.types;

import com.telsalix.search.model.Capability;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum VideoTypes implements EnumTypes {

    _TS("ts", "video/mp2t"),
    _TS1("ts", "application/octet-stream"),
    _MPEG("mpeg", "video/mpeg"),
    _WEBM("webm", "video/webm"),
    _MOV("mov", "video/quicktime"),
    _3GP("3gp", "video/3gpp"),
    _3G2("3g2", "video/3gpp2"),
    _AVI("avi", "video/x-msvideo"),
    _MP4("mp4", "video/mp4"),
    _MP41("mp4", "application/x-tar"),
    _OGV("ogv", "video/ogg");

    private final String ext;
    private final Mime mime;

    VideoTypes(String ext, String mimeStr) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
    }

    @Override
    public Category getCategory() {
        return Category.VIDEO;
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
     * Builds capabilities without a model and orders them by Capability's natural ordering.
     */
    public static List<Capability> getCapabilities() {
        return Arrays.stream(VideoTypes.values())
                .map(e -> new Capability(e.ext, e.mime))
                .sorted()
                .collect(Collectors.toList());
    }

    public static boolean isVideo(Mime mime, String ext) {
        for (VideoTypes v : values()) {
            if (v.isMatch(mime, ext)) return true;
        }
        return false;
    }
}
