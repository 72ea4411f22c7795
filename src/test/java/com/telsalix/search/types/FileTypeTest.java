package com.telsalix.search.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.FilterTypesModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.junit.jupiter.api.Test;

/**
 * File types: AssetModel.detectType picks the Mime (name, then content), ContentType maps it with the
 * extension to a Category, and the default types filter decides through the type ids.
 */
class FileTypeTest {

    private static String type(String name, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        Mime mime = AssetModel.detectType(new BufferedInputStream(new ByteArrayInputStream(bytes)), name);
        return new ContentType(mime, FilenameUtils.getExtension(name)).toString();
    }

    @Test
    void detectedTypesMapToCategories() throws IOException {
        assertEquals("IMAGE:image/png:png", type("a.png", "%PDF-1.4\n"));
        assertEquals("SOURCE:text/plain:ts", type("a.ts", "let x = 1;"));
        assertEquals("VECTOR:text/plain:gltf", type("a.gltf", "{\"asset\":{}}"));
        assertEquals("DIGITAL:application/pdf:pdf", type("a.pdf", "%PDF-1.4\n"));
        assertEquals("UNKNOWN_TEXT:text/x-log:log", type("a.log", "line\n"));
        assertEquals("UNKNOWN:application/octet-stream:bin", type("a.bin", "\u0000\u0001\u00ff"));
    }

    @Test
    void filterUsesKnownTypesThenCategoryCatchAll() throws HSModelException {
        FilterTypesModel filter = FilterTypesModel.generate();
        ContentType mp4 = new ContentType(Mime.build("video/mp4"), "MP4");
        assertEquals("VIDEO_MP4", mp4.getCategory().parse(mp4).getID());
        assertTrue(filter.isEnabled(mp4));
        ContentType other = new ContentType(Mime.build("audio/x-other"), "xyz");
        assertEquals(Category.AUDIO, other.getCategory().parse(other));
        assertTrue(filter.isEnabled(other));
        assertFalse(filter.isEnabled(new ContentType(Mime.build("application/zip"), "zip")));
    }
}
