/*
 * Renders a preview image of a vector file by running the external f3d program. The constructor
 * builds a per-preview temporary folder, fixes the input and output paths inside it and finds the
 * f3d executable. render copies the temporary file into that folder and lets the type's model pull
 * in related files. It then either queues the file and returns null, or runs f3d with camera and
 * resolution options and reads back the PNG it writes. The folder is deleted after a queued or
 * executed render.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.Main;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.types.VectorTypes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorPreview extends DefaultPreview
{
    private static final Logger LOGGER = LoggerFactory.getLogger(VectorPreview.class);

    /**
     * With the default width this yields --resolution=1440,810; setters change it only if called
     * before render.
     */
    private int height = 810;

    private int width = 1440;

    /**
     * Camera angles are passed straight to f3d as its azimuth and elevation options.
     */
    private int azimuth = 20;

    private int elevation = 10;

    /**
     * All three live under one folder that cleanup deletes as a whole.
     */
    private final File tmpDir;
    private final File input;
    private final File output;
    /**
     * Absolute path of the f3d executable, resolved once at construction.
     */
    private final String f3d;

    private final VectorTypes type;


    public VectorPreview(final Tenant tenant, final File tmp, final IFileSpec fileSpec, final ContentType contentType) throws Exception
    {
        super(tenant, tmp, fileSpec, contentType);
        // Example: for a file named "my model.obj", the folder is "tmpP4S-mymodel.obj-<uuid>"
        // beside tmp, and the output is "mymodel.obj-preview.png". The UUID keeps concurrent
        // previews of the same file apart.
        File parent = tmp.getParentFile();
        String uuid = UUID.randomUUID().toString();
        String name = getFileName(fileSpec);
        name = StringUtils.deleteWhitespace(name);

        this.tmpDir = new File(parent, "tmpP4S-" + name + "-" + uuid);
        this.input = new File(tmpDir, name);
        this.output = new File(tmpDir, name + "-preview.png");
        // f3d() throws if no executable is found, so construction fails before any render is
        // attempted.
        this.f3d = f3d();
        // The parsed type selects the model used by isRenderCapable, fetchChildren and render.
        this.type = VectorTypes.parse(contentType);
    }

    /**
     * Returns no pixel data; the image comes only from render.
     */
    @Override
    public PixelModel getPixelData()
    {
        return null;
    }

    @Override
    public boolean isRenderCapable()
    {
        VectorModel model = type.getModel();
        return model.isRenderCapable();
    }

    /**
     * Lets the model fetch its related files into tmpDir over an index connection, which
     * try-with-resources closes. Connection, I/O and parse failures are only logged, so rendering
     * continues with just the copied file.
     */
    private void fetchChildren(final VectorTypes type, final IFileSpec fileSpec)
    {
        if (fileSpec == null)
        {
            return;
        }

        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(getTenant()))
        {
            VectorModel model = type.getModel();
            model.init(p4, fileSpec, tmpDir, input);
        }
        catch (IOException e)
        {
            LOGGER.warn("Unable to process file: " + e.getLocalizedMessage());
        }
        catch (P4JavaException e)
        {
            LOGGER.warn("Unable to get connection: " + e.getLocalizedMessage());
        }
        catch (HSException e)
        {
            LOGGER.warn("Unable to parse file: " + e.getLocalizedMessage());
        }
    }

    @Override
    public BufferedImage render() throws Exception
    {
        // Must run before fetchChildren, because the model's init receives the input file.
        FileUtils.copyFile(getTmp(), input);
        fetchChildren(type, getFile());
        // ZBrushModel types are tested before queue(), so they always take the export queue. Both
        // queued branches delete the folder and return null, so callers must accept a null image.
        if (type.getModel() instanceof ZBrushModel)
        {
            queueZBrush();
            LOGGER.info("ZBrush export queued for: " + getFile());
            cleanup();
            return null;
        }
        if (queue(type.getModel()))
        {
            LOGGER.info("Thumbnail rendering queued for: " + getFile());
            cleanup();
            return null;
        }

        // Options come first, then the output, with the input path last.
        List<String> args = new ArrayList<>();

        args.add("--anti-aliasing");
        args.add("--camera-azimuth-angle=" + azimuth);
        args.add("--camera-elevation-angle=" + elevation);
        args.add("--resolution=" + width + "," + height);

        final PreviewTypes format = SystemConfigurations.tenant(getTenant()).getPreviewFormat();

        // Alpha-capable preview formats get a transparent background.
        if (format.isAlpha())
        {
            args.add("--no-background");
        }

        args.add("--output=" + output.getAbsolutePath());
        // The input path is quoted so that a path containing spaces stays a single argument.
        args.add("\"" + input.getAbsolutePath() + "\"");

        CommandLine cmdLine = getCommand();
        for (String arg : args)
        {
            cmdLine.addArgument(arg);
        }

        // The process environment is copied, so the change below affects only the child process.
        Map<String, String> env = new HashMap<>(System.getenv());

        LOGGER.debug("F3D path: " + f3d);
        final Path libPath = Paths.get(f3d).getParent();

        LOGGER.debug("F3D lib: " + libPath);

        // Points library loading at f3d's own folder and replaces any existing value. Example:
        // /opt/app/f3d/f3d-2.4.0-linux/f3d gives /opt/app/f3d/f3d-2.4.0-linux.
        env.put("LD_LIBRARY_PATH", libPath.toString());

        for (Map.Entry<String, String> e : env.entrySet())
        {
            LOGGER.debug(e.getKey() + ":" + e.getValue());
        }

        LOGGER.info("F3d command: " + cmdLine);

        try
        {
            DefaultExecutor executor = new DefaultExecutor();
            // f3d also runs from its own folder.
            executor.setWorkingDirectory(libPath.toFile());
            final int code = executor.execute(cmdLine, env);

            // A nonzero exit code becomes an HSException; cleanup still runs in the finally block.
            if (code != 0)
            {
                throw new HSException("F3D command failed with code: " + code);
            }

            // The image is read into memory before the finally block deletes the file.
            return ImageIO.read(output);
        }
        finally
        {
            cleanup();
        }
    }

    private void cleanup() throws IOException
    {
        // Deletes the folder and everything in it, and throws IOException if that fails.
        FileDeleteStrategy.FORCE.delete(tmpDir);
    }

    /**
     * Looks first next to the JAR or class folder that holds Main, then in the working directory.
     * The first path that exists wins; otherwise construction fails.
     */
    private String f3d() throws Exception
    {
        CodeSource codeSource = Main.class.getProtectionDomain().getCodeSource();

        // URI.getPath decodes escapes, so a folder with spaces in its name resolves correctly.
        File jarFile = new File(codeSource.getLocation().toURI().getPath());
        String programFolder = jarFile.getParentFile().getPath();

        String f3dPath = getF3dPath(programFolder);

        if (isF3dExist(f3dPath))
        {
            return f3dPath;
        }

        programFolder = System.getProperty("user.dir");

        f3dPath = getF3dPath(programFolder);

        if (isF3dExist(f3dPath))
        {
            return f3dPath;
        }

        throw new Exception("F3d not found!");
    }

    private boolean isF3dExist(String fullPath)
    {
        File f = new File(fullPath);
        if (f.exists())
        {
            return true;
        }
        return false;
    }

    /**
     * Example: on Linux with folder /opt/app, this gives /opt/app/f3d/f3d-2.4.0-linux/f3d. The
     * checks are not else-if, so a later match overwrites an earlier one.
     */
    private String getF3dPath(String programFolder)
    {
        String f3dPath = "";
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win"))
        {
            f3dPath = programFolder + File.separator + "f3d" + File.separator + "f3d-2.4.0-win64" + File.separator + "f3d.exe";
        }
        if (os.contains("mac"))
        {
            f3dPath = programFolder + File.separator + "f3d" + File.separator + "f3d-2.4.0-mac" + File.separator + "Libraries" + File.separator + "f3d";
        }
        if (os.contains("nix") || os.contains("nux"))
        {
            f3dPath = programFolder + File.separator + "f3d" + File.separator + "f3d-2.4.0-linux" + File.separator + "f3d";
        }

        return f3dPath;
    }

    /**
     * Windows and macOS run f3d directly; any other system fails only when render calls this.
     */
    private CommandLine getCommand() throws Exception
    {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win"))
        {
            return new CommandLine(f3d);
        }
        if (os.contains("mac"))
        {
            return new CommandLine(f3d);
        }
        else if (os.contains("nix") || os.contains("nux"))
        {
            // Linux renders headless through a virtual X server
            CommandLine cmd = new CommandLine("xvfb-run");

            // -a makes xvfb-run pick a free display number, so simultaneous renders do not clash.
            cmd.addArgument("-a");
            cmd.addArgument(f3d);

            return cmd;
        }

        throw new Exception("OS not supported: " + os);
    }

    /**
     * The folder no longer exists once render has returned or thrown.
     */
    public File getTmpDir()
    {
        return tmpDir;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getAzimuth()
    {
        return azimuth;
    }

    public void setAzimuth(int azimuth)
    {
        this.azimuth = azimuth;
    }

    public int getElevation()
    {
        return elevation;
    }

    public void setElevation(int elevation)
    {
        this.elevation = elevation;
    }
}
