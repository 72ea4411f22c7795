/*
 * Reads the model file as JSON through Gson into a minimal shape that holds only the buffers and
 * images arrays. Each uri found there is appended to baseTextures in file order. Each uri is also
 * passed to the inherited findAssetChild, and the file specs it resolves are deduplicated into
 * textures. parse reads getFile(), so init runs it only after super.init has run.
 */
package com.telsalix.search.preview.vector;

import com.google.gson.Gson;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GltfModel extends DefaultVectorModel implements VectorModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(GltfModel.class);

    @Override
    public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException {
        super.init(p4, base, tmpdir, file);
        parse();
    }

    private void parse() throws IOException {
        String json = FileUtils.readFileToString(getFile(), StandardCharsets.UTF_8);
        Gltf gltf = new Gson().fromJson(json, Gltf.class);

        // The set removes duplicate resolved specs, while the list keeps every raw uri, including
        // repeats and any that fail to resolve.
        Set<IFileSpec> set = new HashSet<>();
        List<String> list = new ArrayList<>();

        // buffers and images are optional in glTF
        if (gltf.buffers != null) {
            for (var b : gltf.buffers) {
                // The uri is recorded before resolution, so baseTextures also lists buffers that
                // findAssetChild cannot match.
                list.add(b.uri);

                var fileSpec = findAssetChild(b.uri);
                if (fileSpec == null) {
                    continue;
                }
                LOGGER.info("found GLTF Buffer resource: " + fileSpec);
                printFile(fileSpec, b.uri);
                set.add(fileSpec);
            }
        }

        if (gltf.images != null) {
            for (var i : gltf.images) {
                // an image embedded through a bufferView has no uri
                if (i.uri == null) {
                    continue;
                }
                list.add(i.uri);

                var fileSpec = findAssetChild(i.uri);
                if (fileSpec == null) {
                    continue;
                }
                LOGGER.info("found GLTF Image resource: " + fileSpec);
                printFile(fileSpec, i.uri);
                set.add(fileSpec);
            }
        }

        // HashSet iteration order is undefined, so textures may not follow the order of the JSON.
        textures = set.stream().toList();
        baseTextures = list;
    }

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public boolean isTextureCapable() {
        return true;
    }


    /**
     * Gson fills these fields by matching top-level JSON keys and ignores all other keys; an
     * absent array leaves its field null, which parse checks.
     */
    private class Gltf {
        List<Buffers> buffers;
        List<Images> images;
    }

    private class Buffers {
        int byteLength;
        String uri;
    }

    private class Images {
        String uri;
    }

}
