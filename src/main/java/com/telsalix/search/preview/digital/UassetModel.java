/*
 * Pulls an embedded thumbnail out of a raw file by scanning its bytes for a JPEG or PNG start
 * marker and the first matching end marker after it, then decoding that slice with ImageIO. render
 * tries JPEG first and passes a hit through renderBGR, which swaps the red and blue channels.
 * Otherwise it falls back to PNG, and the result is null when no marker pair is found. The model
 * reports no render capability and always returns fresh empty texture lists.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.Tenant;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UassetModel
        implements DigitalModel {
    /**
     * Marker byte sequences that bound an embedded image; indexOf searches for them in order,
     * start first, then end.
     */
    private final static byte[] JPG_START = HexFormat.of().parseHex("ffd8ff");
    private final static byte[] JPG_END = HexFormat.of().parseHex("ffd9");
    private final static byte[] PNG_START = HexFormat.of().parseHex("89504E470D0A1A0A");
    private final static byte[] PNG_END = HexFormat.of().parseHex("49454E44AE426082");
    private static final Logger LOGGER = LoggerFactory.getLogger(UassetModel.class);
    @Override
    public boolean isRenderCapable() {
        return false;
    }

    @Override
    public List<IFileSpec> getTextures() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getBaseTextures() {
        return new ArrayList<>();
    }

    @Override
    public BufferedImage render(Tenant tenant, File tmp) throws Exception {
        byte[] bytes = FileUtils.readFileToByteArray(tmp);
        LOGGER.info("Looking for JPG in UASSET file...");
        BufferedImage rgbImage = findImage(bytes, JPG_START, JPG_END);
        if(rgbImage != null) return renderBGR(rgbImage);
        LOGGER.info("Looking for PNG in UASSET file...");
        return findImage(bytes, PNG_START, PNG_END);
    }

    /**
     * Builds a new image pixel by pixel with red and blue exchanged and alpha dropped; for example
     * 0x00112233 read by getRGB is written as 0x332211.
     */
    private BufferedImage renderBGR(BufferedImage rgbImage){
        int h = rgbImage.getHeight();
        int w = rgbImage.getWidth();
        BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < h; y++){
            for (int x = 0; x < w; x++){
                int rgb = rgbImage.getRGB(x,y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = (rgb >> 0) & 0xFF;
                int bgr = (b << 16) | (g << 8) | (r << 0);
                img.setRGB(x,y,bgr);
            }
        }
        return img;
    }

    private BufferedImage findImage(byte[] bytes, byte[] startId, byte[] endId) throws IOException {
        int start = indexOf(bytes, startId, 0);
        if(start < 0) return null;
        // The end search begins at the start offset, so the first end marker at or after the image
        // start closes the slice.
        int end = indexOf(bytes, endId, start);
        if(end < 0) return null;
        LOGGER.info("found thumbnail in UASSET file, processing...");
        // The slice includes the whole end marker: for a start of 10, an end of 50 and a 2-byte
        // marker, length is 42, covering bytes 10 to 51.
        int length = end + endId.length - start;
        byte[] imgBytes = new byte[length];
        System.arraycopy(bytes, start, imgBytes, 0, length);
        InputStream is = new ByteArrayInputStream(imgBytes);
        // ImageIO returns null when no installed reader recognises the sliced bytes.
        return ImageIO.read(is);
    }

    private int indexOf(byte[] bytes, byte[] id, int start) {
        // The bound keeps i+j inside the array: for 10 bytes and a 3-byte id, i runs from 0 to 7,
        // and -1 is returned when nothing matches.
        for(int i = start; i < bytes.length - id.length + 1; i++) {
            boolean found = true;
            for(int j = 0; j < id.length; ++j) {
                if(bytes[i+j] != id[j]) {
                    found = false;
                    break;
                }
            }
            if(found) return i;
        }
        return -1;
    }
}
