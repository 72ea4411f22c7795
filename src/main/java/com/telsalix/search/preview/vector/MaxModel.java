/*
 * Opens the model as an OLE2 compound document with Apache POI, decodes one stream as UTF-16LE
 * text and pulls texture-like file paths out of it with a regex. FileAssetMetaData3 is preferred
 * over FileAssetMetaData2. The Scene stream is scanned only when the metadata yields no paths. The
 * chosen paths become baseTextures, and each path that findAssetChild resolves is added to
 * textures through a set. IOExceptions are logged, not thrown. If the file cannot be opened, both
 * fields keep their inherited values.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxModel extends DefaultVectorModel implements VectorModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(MaxModel.class);

    private static final String STREAM_FILE_ASSET_METADATA3 = "FileAssetMetaData3";
    private static final String STREAM_FILE_ASSET_METADATA2 = "FileAssetMetaData2";
    private static final String STREAM_SCENE = "Scene";

    /**
     * Each regex match is checked again against this list, so the list and the extension
     * alternation in the pattern must stay in step.
     */
    private static final Set<String> TEXTURE_EXTENSIONS = Set.of(
            ".jpg", ".jpeg", ".png", ".tga", ".bmp", ".tif", ".tiff", ".exr", ".hdr", ".dds", ".psd"
    );

    /**
     * The first alternative matches drive-letter paths such as C:\maps\wood.png, allowing spaces
     * but not control characters or "*<>|. The second matches relative paths built from word
     * characters, dots, slashes, backslashes, spaces and hyphens. Between 3 and 200 characters may
     * come before the extension, and CASE_INSENSITIVE lets .PNG match.
     */
    private static final Pattern TEXTURE_PATH_PATTERN = Pattern.compile(
            "[A-Za-z]:\\\\[^\\x00-\\x1F\"*<>|]{3,200}\\.(?:jpg|jpeg|png|tga|bmp|tif|tiff|exr|hdr|dds|psd)" +
                    "|[\\w./ \\\\-]{3,200}\\.(?:jpg|jpeg|png|tga|bmp|tif|tiff|exr|hdr|dds|psd)",
            Pattern.CASE_INSENSITIVE
    );

    @Override
    public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException {
        super.init(p4, base, tmpdir, file);
        parse();
    }

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public boolean isTextureCapable() {
        return true;
    }

    private void parse() {
        try (POIFSFileSystem fs = new POIFSFileSystem(getFile())) {
            DirectoryEntry root = fs.getRoot();
            List<String> paths = parseFileAssetMetaData(root);
            // An empty list here covers three cases: the metadata stream is missing, it is empty,
            // or it contains no paths.
            if (paths.isEmpty()) {
                paths = parseSceneStream(root);
            }
            // baseTextures must be assigned before resolveTextures, which iterates it.
            baseTextures = paths;
            resolveTextures();

        } catch (IOException e) {
            LOGGER.warn("Failed to parse MAX file: " + e.getMessage());
        }
    }

    private void resolveTextures() {
        Set<IFileSpec> set = new HashSet<>();
        for (String path : baseTextures) {
            var fileSpec = findAssetChild(path);
            if (fileSpec == null) {
                continue;
            }
            LOGGER.info("found MAX Image resource: " + fileSpec);
            set.add(fileSpec);
        }
        textures = set.stream().toList();
    }

    private List<String> parseFileAssetMetaData(DirectoryEntry root) {
        List<String> paths = new ArrayList<>();
        try {
            String streamName;
            // When both metadata versions exist, only the version 3 stream is read.
            if (root.hasEntry(STREAM_FILE_ASSET_METADATA3)) {
                streamName = STREAM_FILE_ASSET_METADATA3;
            } else if (root.hasEntry(STREAM_FILE_ASSET_METADATA2)) {
                streamName = STREAM_FILE_ASSET_METADATA2;
            } else {
                return paths;
            }

            // The cast requires the named entry to be a document stream, not a directory.
            DocumentEntry entry = (DocumentEntry) root.getEntry(streamName);
            // A zero-size stream returns the empty list without being opened.
            if (entry.getSize() == 0) {
                return paths;
            }

            byte[] data = readStreamFully(entry);
            paths = extractTexturePaths(data, streamName);

        } catch (IOException e) {
            LOGGER.warn("Failed to read FileAssetMetaData: " + e.getMessage());
        }
        return paths;
    }

    private List<String> parseSceneStream(DirectoryEntry root) {
        List<String> paths = new ArrayList<>();
        try {
            if (!root.hasEntry(STREAM_SCENE)) {
                return paths;
            }

            DocumentEntry entry = (DocumentEntry) root.getEntry(STREAM_SCENE);
            if (entry.getSize() == 0) {
                return paths;
            }

            byte[] data = readStreamFully(entry);
            paths = extractTexturePaths(data, STREAM_SCENE);

        } catch (IOException e) {
            LOGGER.warn("Failed to read Scene stream: " + e.getMessage());
        }
        return paths;
    }

    private List<String> extractTexturePaths(byte[] data, String source) {
        List<String> paths = new ArrayList<>();
        // Decoding the whole stream as UTF-16LE turns only two-byte little-endian text into
        // readable characters for the regex. Other bytes decode into characters that the pattern
        // will not match.
        String decoded = new String(data, StandardCharsets.UTF_16LE);
        var matcher = TEXTURE_PATH_PATTERN.matcher(decoded);
        Set<String> seen = new HashSet<>();

        while (matcher.find()) {
            // The relative-path alternative allows spaces, so a match such as " maps/a.png" is
            // trimmed to "maps/a.png".
            String path = matcher.group().trim();
            // Duplicates are detected with a lowercased key and the first spelling wins. For
            // example, after "C:\Tex\A.PNG" is kept, a later "c:\tex\a.png" is dropped.
            if (isTexturePath(path) && seen.add(path.toLowerCase(Locale.ROOT))) {
                LOGGER.info(source + " texture: " + path);
                paths.add(path);
            }
        }
        return paths;
    }

    private byte[] readStreamFully(DocumentEntry entry) throws IOException {
        try (DocumentInputStream dis = new DocumentInputStream(entry)) {
            // The buffer is presized to the size the entry reports, so a typical read needs no
            // regrowth.
            var bos = new ByteArrayOutputStream(entry.getSize());
            dis.transferTo(bos);
            return bos.toByteArray();
        }
    }

    private boolean isTexturePath(String path) {
        // lastIndexOf takes the final extension, so "wood.old.tga" yields ".tga", which is
        // accepted.
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = path.substring(dot).toLowerCase(Locale.ROOT);
        return TEXTURE_EXTENSIONS.contains(ext);
    }
}
