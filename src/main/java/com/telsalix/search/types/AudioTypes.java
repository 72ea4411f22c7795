/*
 * Lists the audio formats the service knows, each as an extension paired with a MIME type. It
 * answers whether a detected MIME type and extension belong to one of them through the shared
 * isMatch rule, so both parts must agree. The same table also yields a sorted capability list.
 */
package com.telsalix.search.types;

import com.telsalix.search.model.Capability;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Known audio types (waveform preview through FFmpeg).
 */
public enum AudioTypes implements EnumTypes {

    _MP3("mp3", "audio/mpeg"),
    /**
     * _WAV and _WAV1 share the extension wav under different MIME types, so a .wav file detected
     * as either audio/vnd.wave or audio/x-wav matches.
     */
    _WAV("wav", "audio/vnd.wave"),
    _WAV1("wav", "audio/x-wav"),
    _FLAC("flac", "audio/x-flac"),
    _OGG("ogg", "audio/vorbis"),
    _OGA("oga", "audio/ogg"),
    _OPUS("opus", "audio/opus"),
    _M4A("m4a", "audio/mp4"),
    _AAC("aac", "audio/x-aac"),
    _AIF("aif", "audio/x-aiff"),
    _AIFF("aiff", "audio/x-aiff"),
    _WMA("wma", "audio/x-ms-wma"),
    _AU("au", "audio/basic");

    private final String ext;
    private final Mime mime;

    AudioTypes(String ext, String mimeStr) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
    }

    @Override
    public Category getCategory() {
        return Category.AUDIO;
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
     * The order comes from Capability's natural ordering, not from the order the constants are
     * declared in.
     */
    public static List<Capability> getCapabilities() {
        return Arrays.stream(values())
                .map(e -> new Capability(e.ext, e.mime))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Returns true at the first entry matching both values: song.mp3 detected as audio/ogg returns
     * false, since _MP3 wants audio/mpeg and _OGA wants oga.
     */
    public static boolean isAudio(Mime mime, String ext) {
        for (AudioTypes t : values()) {
            if (t.isMatch(mime, ext)) return true;
        }
        return false;
    }
}
