/*
 * Renders a file revision into a thumbnail, a preview, a ribbon image, a blur hash and detected
 * tags. One constructor decodes ready-made preview bytes. The other asks the content type for a
 * Preview renderer over a temporary file, keeps its pixel data and any ribbon, and marks the model
 * queued when nothing was rendered. Both hand a decoded image to processImage, which scales it,
 * encodes the outputs and may call the detection service. Scaling and encoding read the preview
 * format and size from the tenant's SystemConfigurations, so the tenant must be set before
 * processing.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.DetectFactory;
import com.telsalix.search.model.service.TagModel;
import com.telsalix.search.preview.Preview;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.types.AudioTypes;
import com.telsalix.search.types.Mime;

import io.trbl.blurhash.BlurHash;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbModel extends TenantModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThumbModel.class);
    /**
     * Bounding size passed to scaleImage for the PNG thumbnail; the preview uses the tenant's own
     * size instead.
     */
    public static final int THUMB_SIZE = 240;

    private String depotFile;
    private Mime mime;
    private String ext;
    private int rev;
    private boolean supported;
    private boolean queued;

    private byte[] thumb;
    private byte[] preview;
    private byte[] ribbon;
    private RibbonModel ribbonModel;
    private String blur;
    private String blurSize;
    private List<TagModel> tags;
    private PixelModel pixelModel;

    /**
     * Create Thumb using pre-encoded preview image bytes
     */
    public ThumbModel(Tenant tenant, byte[] preview, PixelModel pixelModel, IFileSpec file)
            throws Exception {
        super(tenant);
        LOGGER.info("Creating thumb from preview: " + file);
        this.pixelModel = pixelModel;
        this.depotFile = file.getDepotPathString();
        // mime is not set by this constructor and stays null, so the audio check in detect
        // receives null along with the extension.
        this.ext = FilenameUtils.getExtension(this.depotFile);
        this.rev = file.getEndRevision();
        // supported is set before decoding, but if decoding or processing throws, the constructor
        // fails and no object is returned.
        this.supported = true;

        InputStream stream = new ByteArrayInputStream(preview);
        BufferedImage image = ImageIO.read(stream);
        // ImageIO.read returns null when no installed reader recognises the bytes, so that case is
        // turned into an exception here.
        if(image == null) {
            throw new HSException("ImageIO could not read 'preview'");
        }
        processImage(image);
    }

    /**
     * Create Thumb using a file stream
     */
    public ThumbModel(Tenant tenant, File tmpFile, IFileSpec file, ContentType type) throws Exception {
        super(tenant);
        LOGGER.info("Creating thumb from content: " + file);
        this.depotFile = file.getDepotPathString();
        this.mime = type.getMime();
        this.ext = type.getExt();
        this.rev = file.getEndRevision();

        Preview preview = type.getInstance(getTenant(), tmpFile, file);
        this.pixelModel = preview.getPixelData();

        // The ribbon is encoded in the tenant's preview format and is kept even when no main image
        // is rendered below.
        if (preview.getRibbon() != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            PreviewTypes previewType = SystemConfigurations.tenant(getTenant()).getPreviewFormat();
            ImageIO.write(preview.getRibbon(), previewType.getExt(), byteStream);
            this.ribbon = byteStream.toByteArray();
            this.ribbonModel = preview.getRibbonModel();
        }

        BufferedImage image = preview.render();

        // A null render leaves supported false and leaves thumb, preview, blur and tags unset,
        // marking the file as queued instead.
        if (image == null) {
            this.queued = true;
            return;
        }

        LOGGER.info("Generating thumbnail for: " + file);
        processImage(image);
        this.supported = true;
        LOGGER.info("Thumbnail generated for: " + file);
    }

    /**
     * Process the image: Blur, Thumbnail and Preview
     */
    private void processImage(BufferedImage image) throws IOException, HSException {
        // Scales once to THUMB_SIZE for the blur hash, the PNG thumbnail and detection, then
        // scales the original again to the tenant preview size, so the preview is not built from
        // the small thumbnail.
        if (image == null) {
            throw new HSException("BufferedImage is null.");
        }

        BufferedImage imgThumb = scaleImage(getTenant(), image, THUMB_SIZE);

        blur = BlurHash.encode(imgThumb);

        int w = imgThumb.getWidth();
        int h = imgThumb.getHeight();

        // Example: a thumbnail 240 wide and 160 high gives "240x160".
        this.blurSize = w + "x" + h;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The thumbnail is always PNG, whatever preview format the tenant configures.
        ImageIO.write(imgThumb, "png", byteStream);
        this.thumb = byteStream.toByteArray();

        // Image detection only runs on thumbnails within the size the service accepts
        if (DetectFactory.checkSize(imgThumb)) {
            // When the size check fails, tags stays null rather than an empty list.
            this.tags = detect(this.thumb);
        }

        int previewSize = SystemConfigurations.tenant(getTenant()).getPreviewSize();
        BufferedImage imgPreview = scaleImage(getTenant(), image, previewSize);
        byteStream = new ByteArrayOutputStream();
        PreviewTypes previewType = SystemConfigurations.tenant(getTenant()).getPreviewFormat();

        ImageIO.write(imgPreview, previewType.getExt(), byteStream);
        this.preview = byteStream.toByteArray();

    }

    public String getDepotFile() {
        return depotFile;
    }

    public String getExt() {
        return ext;
    }

    public int getRev() {
        return rev;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isQueued() {
        return queued;
    }

    public byte[] getThumb() {
        return thumb;
    }

    public byte[] getPreview() {
        return preview;
    }

    public byte[] getRibbon() {
        return ribbon;
    }

    public RibbonModel getRibbonModel() {
        return ribbonModel;
    }

    public String getBlur() {
        return blur;
    }

    public String getBlurSize() {
        return blurSize;
    }

    public List<TagModel> getTags() {
        return tags;
    }

    public PixelModel getPixelModel() {
        return pixelModel;
    }

    /**
     * Scale the image.
     */
    public static BufferedImage scaleImage(Tenant tenant, BufferedImage image, int size)
            throws HSException {
        // PixelModel.scale receives a square bound of size on both sides and supplies the target
        // width and height.
        PixelModel imageDimension = new PixelModel(image.getWidth(), image.getHeight());
        PixelModel scaledDimension = imageDimension.scale(size, size);
        // getScaledInstance returns a plain Image, so it is drawn into a new BufferedImage that
        // uses the image mode of the tenant's preview format.
        Image scaledImage = image.getScaledInstance(scaledDimension.getWidth(),
                scaledDimension.getHeight(), Image.SCALE_SMOOTH);

        PreviewTypes previewType = SystemConfigurations.tenant(tenant).getPreviewFormat();

        BufferedImage img =
                new BufferedImage(scaledDimension.getWidth(), scaledDimension.getHeight(), previewType.getMode());
        Graphics2D graphics = img.createGraphics();
        graphics.drawImage(scaledImage, 0, 0, null);
        // Releases the graphics context once drawing is done.
        graphics.dispose();
        return img;
    }

    /**
     * Detect tags from the image on our image detection service.
     */
    private List<TagModel> detect(byte[] image) {
        // Audio files skip detection and get an empty list.
        if (AudioTypes.isAudio(mime, ext)) {
            LOGGER.info("skipping Image detection on audio file: " + depotFile);
            return new ArrayList<>();
        }

        try {
            DetectFactory detectFactory = new DetectFactory(this.getTenant());
            LOGGER.info("Image detection service on file: " + depotFile);
            List<TagModel> tags = detectFactory.fetch(new ByteArrayInputStream(image));

            LOGGER.info("... found " + tags.size() + "tag(s) on file: " + depotFile);
            LOGGER.info("... " + tags.stream().map(TagModel::getTag).collect(Collectors.joining(", ")));

            return tags;
        } catch (Exception e) {
            LOGGER.warn("Image detection service unavailable.", e);
        }
        return new ArrayList<>();
    }

}
