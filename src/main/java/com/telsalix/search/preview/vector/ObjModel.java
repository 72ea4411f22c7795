package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjModel extends DefaultVectorModel implements VectorModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjModel.class);
    /**
     * Lower-cased so the prefix test in getResources matches regardless of keyword case in the
     * file.
     */
    private final static String[] MAPS = new String[]{
            "map_Ka".toLowerCase(),
            "map_Kd".toLowerCase(),
            "map_Ks".toLowerCase(),
            "map_Ns".toLowerCase(),
            "map_Bump".toLowerCase(),
            "refl".toLowerCase(),
            "mtllib".toLowerCase()};

    private Map<String, IFileSpec> fileNames;

    @Override
    public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException {
        super.init(p4, base, tmpdir, file);
        parse();
    }

    /**
     * The map is reset first because getResources adds to this field across recursive calls;
     * baseTextures is read only after the whole tree is walked.
     */
    public void parse() throws IOException {
        fileNames = new HashMap<>();
        textures = new ArrayList<>(getResources(getFile()).values());
        baseTextures = fileNames.keySet().stream().toList();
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
     * Collects files named by texture or material lines, and recurses into each resolved .mtl
     * file, so nested references land in the same map.
     */
    private Map<String, IFileSpec> getResources(File file) throws IOException {
        List<String> mtllib;
        try (Stream<String> s = Files.lines(file.toPath(), StandardCharsets.UTF_8)) {
            mtllib = s.filter(l -> StringUtils.startsWithAny(l.toLowerCase(), MAPS)).toList();
        }
        for (String m : mtllib) {
            // Keeps the text after the first space, e.g. "mtllib model.mtl" gives "model.mtl"; a
            // line with no space is kept whole.
            String f = m.substring(m.indexOf(" ") + 1);
            f = f.replaceAll("\"", "");
            IFileSpec fileSpec = findAssetChild(f);
            // References that cannot be found as assets are skipped.
            if (fileSpec == null) {
                continue;
            }
            fileNames.put(f, fileSpec);
            LOGGER.info("found OBJ resource: " + fileSpec);
            File resource = printFile(fileSpec, f);
            // The suffix test is case-sensitive, so only files ending in lower-case ".mtl" are
            // cleaned and scanned.
            if (resource != null && f.endsWith(".mtl")) {
                cleanMtlFile(resource);
                fileNames.putAll(getResources(resource));
            }
        }
        return fileNames;
    }

    /**
     * Drops the first ".\" and every double quote on each line, writing to a ".tmp" sibling that
     * then replaces the original.
     */
    private void cleanMtlFile(File file) throws IOException {
        String tmpOutput = file.getAbsolutePath() + ".tmp";
        try (Stream<String> input = Files.lines(file.toPath());
             PrintWriter output = new PrintWriter(tmpOutput, StandardCharsets.UTF_8)) {
            input.map(s -> s.replaceFirst("\\.\\\\", "").replaceAll("\"", "")).forEachOrdered(output::println);
        }
        FileUtils.deleteQuietly(file);
        FileUtils.moveFile(new File(tmpOutput), file);
    }
}
