/*
 * Checks one tenant's OCR setup and records the outcome as a status and description. The
 * constructor reads the tenant's tesseract flag, then asks Tika whether Tesseract is present, then
 * tries the ImageMagick command. The first failing check sets the result and ends the constructor:
 * a disabled flag or missing ImageMagick gives WARNING, while a configuration error, missing
 * Tesseract or a bad ImageMagick path gives FAIL.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSException;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.tika.exception.TikaConfigException;
import org.apache.tika.parser.external.ExternalParser;
import org.apache.tika.parser.ocr.TesseractOCRParser;
import org.apache.tika.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check on ImageMagic and Tesseract install
 */
public class TesseractStatus extends ServiceStatus {
    private static final Logger LOGGER = LoggerFactory.getLogger(TesseractStatus.class);

    public TesseractStatus(Tenant tenant) {
        super("tess-status", "Tesseract");

        // A disabled flag returns early, so the installation probes below run only for tenants
        // that enabled Tesseract.
        try {
            // test enabled
            boolean tessEnabled = SystemConfigurations
                    .tenant(tenant).getTesseract();

            if (!tessEnabled) {
                status = STATUS.WARNING;
                description = "Tesseract not enabled";
                return;
            }
        } catch (HSException e) {
            status = STATUS.FAIL;
            description = "Configuration error: " + e.getLocalizedMessage();
            return;
        }

        // Tesseract is probed first, so a missing engine is a FAIL even when ImageMagick is also
        // absent; ImageMagick missing on its own only warns.
        try {
            if (!hasTesseract()) {
                status = STATUS.FAIL;
                description = "Tesseract unavailable";
                return;
            }

            if (!hasImageMagick()) {
                status = STATUS.WARNING;
                description = "Tesseract installed, but ImageMagick is missing";
                return;
            }
        } catch (TikaConfigException e) {
            status = STATUS.FAIL;
            description = "Tesseract error: " + e.getLocalizedMessage();
            return;
        }

        status = STATUS.SUCCESS;
        description = "Tesseract installed and enabled";
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Check if tesseract is available
     *
     * @return tesseract installed
     */
    public static boolean hasTesseract() throws TikaConfigException {
        TesseractOCRParser tesseractOCRParser = new TesseractOCRParser();
        return tesseractOCRParser.hasTesseract();
    }

    /**
     * Check if ImageMagick is available, too.
     *
     * @return ImageMagick installed
     */
    public static boolean hasImageMagick() throws TikaConfigException {
        String[] checkCmd = getImageMagick();
        return ExternalParser.check(checkCmd);
    }

    /**
     * Get ImageMagick invocation
     */
    public static String[] getImageMagick() throws TikaConfigException {
        TesseractOCRParser tesseractOCRParser = new TesseractOCRParser();

        //imageMagickPath should be "" or end in File.separator (unless there's "identify", for some reason)!
        String imPath = tesseractOCRParser.getImageMagickPath();
        String imProg = TesseractOCRParser.getImageMagickProg();
        // A blank path leaves the program name alone, to be found by name; a non-blank path that
        // is not a directory throws, which the constructor turns into a FAIL.
        if (!StringUtils.isBlank(imPath) && !Files.isDirectory(Paths.get(imPath))) {
            throw new TikaConfigException("imageMagickPath ("+imPath+") does not exist");
        }

        // No separator is added, so a non-blank path must already end in one, e.g. "/usr/bin/"
        // followed by the program name.
        return new String[]{imPath + imProg};
    }
}
