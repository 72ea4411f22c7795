/*
 * Converts an image file to PNG by running an external command-line tool and decodes the PNG with
 * ImageIO. The constructor makes a scratch directory beside the temp file and copies the input
 * there. process then runs the tool with input and output paths, reads the output and deletes the
 * scratch directory. The decoded image and its size are kept for getPixelData and render.
 * Construction throws when TesseractStatus reports no tools or the OS is not recognised.
 */
package com.telsalix.search.preview.image;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeicPreview
    extends DefaultPreview {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeicPreview.class);
    private final BufferedImage image;
    private final int width;
    private final int height;
    private final File tmpDir;
    private final File input;
    private final File output;
    private final String app;

    public HeicPreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType) throws Exception {
        super(tenant, tmp, fileSpec, contentType);
        File parent = tmp.getParentFile();
        // With a null fileSpec the directory name is fixed, e.g. a temp file a.heic gives
        // tmpP4S-a.heic-UUID; otherwise a random UUID makes each call's directory distinct.
        String uuid = fileSpec == null? "UUID" : UUID.randomUUID().toString();
        String name = fileSpec == null? tmp.getName() : getFileName(fileSpec);
        tmpDir = new File(parent, "tmpP4S-" + name + "-" + uuid);
        input = new File(tmpDir, name);
        output = new File(tmpDir, name + "-preview.png");
        this.app = this.getApp();
        // FileUtils.copyFile creates the missing scratch directory as part of the copy.
        FileUtils.copyFile(tmp, this.input);
        // Must follow the copy and the app lookup; if the output cannot be decoded, image is null
        // and the next line throws.
        image = process();
        width = image.getWidth();
        height = image.getHeight();
    }

    @Override
    public PixelModel getPixelData() {
        return new PixelModel(width, height);
    }

    @Override
    public BufferedImage render() throws Exception {
        return image;
    }

    private BufferedImage process() throws Exception {
        List<String> args = new ArrayList<>();
        args.add(input.getAbsolutePath());
        args.add(output.getAbsolutePath());
        // The program, or its wrapper, comes first and the input and output paths are appended
        // after it.
        CommandLine cmdLine = getCommand();
        for (String arg : args) {
            cmdLine.addArgument(arg);
        }
        try {
            DefaultExecutor executor = new DefaultExecutor();
            // DefaultExecutor throws on a non-zero exit by default, so a logged code is normally
            // 0.
            int code = executor.execute(cmdLine);
            LOGGER.debug("magick completed with code: " + code);
            return ImageIO.read(output);
        } finally {
            // Runs after the output has been read into memory, and also when the tool or the read
            // fails.
            cleanup();
        }
    }

    private void cleanup()
        throws IOException {

        // FORCE deletes the directory with all its contents.
        FileDeleteStrategy.FORCE.delete(tmpDir);

    }

    private CommandLine getCommand() throws Exception {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return new CommandLine(this.app);
        } else if (os.contains("mac")) {
            return new CommandLine(this.app);
        } else if (os.contains("nix") || os.contains("nux")) {
            // On Linux and Unix the tool runs under a virtual X display; -a picks a free display
            // number.
            CommandLine cmd = new CommandLine("xvfb-run");
            cmd.addArgument("-a");
            cmd.addArgument(this.app);
            return cmd;
        } else {
            throw new Exception("OS not supported: " + os);
        }
    }

    private String getApp() throws Exception {
        if(TesseractStatus.hasTesseract()) {
            // The first entry of the ImageMagick lookup is used as the executable.
            return TesseractStatus.getImageMagick()[0];
        } else {
            throw new Exception("tesseract/magick not found!");
        }
    }
}
