/*
 * Base for vector models that stores the connection, base file spec, scratch directory and model
 * file given to init, plus texture lists for subclasses to fill. printFile downloads a file's
 * contents to a path that resolveSafeTarget has confirmed lies inside the scratch directory.
 * findAssetChild reduces absolute or traversing references to a bare name and then looks the child
 * up relative to base. init must run first because both helpers read its fields.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.service.Service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultVectorModel
    implements VectorModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultVectorModel.class);

    private CloseableConnection p4;
    private File tmpDir;
    private IFileSpec base;
    private File file;

    protected List<IFileSpec> textures = new ArrayList<>();
    protected List<String> baseTextures = new ArrayList<>();

    @Override
    public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file)
        throws IOException, HSModelException {

        this.p4 = p4;
        this.base = base;
        this.tmpDir = tmpdir;
        this.file = file;

        // Resetting here means a reused instance starts each init with no textures.
        this.textures = new ArrayList<>();
        this.baseTextures = new ArrayList<>();

    }

    @Override
    public List<IFileSpec> getTextures () {
        // Returns the live list, so changes by a caller are seen by the model.
        return this.textures;
    }

    @Override
    public List<String> getBaseTextures () {
        return this.baseTextures;
    }

    public File getFile() {
        return this.file;
    }

    protected File printFile(IFileSpec source, String target) {

        File targetFile = resolveSafeTarget(target);
        if (targetFile == null) {
            LOGGER.warn("Rejected child file path outside temp directory: " + target);
            return null;
        }

        // Without a connection only the resolved path is returned and nothing is written.
        if (p4 == null) {
            LOGGER.info("mocked print: " + targetFile.getAbsolutePath());
            return targetFile;
        }

        LOGGER.info("... printing child: " + targetFile.getAbsolutePath());

        GetFileContentsOptions opts = new GetFileContentsOptions();
        // Without the header line the stream holds only the file's contents.
        opts.setNoHeaderLine(true);

        // The stream is closed by try-with-resources; any failure is logged and yields null
        // instead of throwing.
        try (InputStream stream = Service.retry(() -> p4.getFileContents(Collections.singletonList(source), opts))) {

            FileUtils.copyInputStreamToFile(stream, targetFile);

            LOGGER.debug("... child location: " + targetFile.getAbsolutePath());

        } catch (IOException e) {
            LOGGER.warn("Unable to access child file: " + e.getLocalizedMessage());
            return null;
        } catch (Exception e) {
            LOGGER.warn("getResources error: " + e.getLocalizedMessage());
            return null;
        }

        return targetFile;

    }

    private File resolveSafeTarget(String target) {
        // Backslashes become forward slashes so Windows-style references resolve as subpaths on
        // any platform.
        File candidate = new File(tmpDir, target.replace('\\', '/'));
        try {
            // The trailing separator stops prefix matches on siblings: with a base of /tmp/a,
            // /tmp/ab/x is rejected, and so is the base directory itself.
            String baseCanonical = tmpDir.getCanonicalPath() + File.separator;
            // Canonical form resolves ".." segments, so a target of ../x resolves outside and is
            // rejected.
            String candidateCanonical = candidate.getCanonicalPath();
            if (candidateCanonical.startsWith(baseCanonical)) {
                return candidate;
            }
            return null;
        } catch (IOException e) {
            LOGGER.warn("Unable to validate child file path: " + e.getLocalizedMessage());
            return null;
        }
    }

    protected IFileSpec findAssetChild(String unsafeFile) {

        // Normalize slashes
        String file = unsafeFile.replaceAll("\\\\", "/");

        // Reduce absolute or traversing paths to the bare file name
        String clean = file;
        // For example C:\tex\a.png becomes a.png and ../t/b.png becomes b.png, while a relative
        // tex/a.png is kept whole.
        if (file.startsWith("/") || file.contains(":") || file.contains("..")) {
            int i = file.lastIndexOf('/');
            clean = file.substring(i + 1);
        }

        try {
            // Lookup errors are logged and the method falls through to return null.
            return P4JavaHelper.findAssetChild(p4, base, clean);
        } catch (Exception e) {
            LOGGER.warn("Unable to find file revision: " + e.getLocalizedMessage());
        }

        return null;
    }
}
