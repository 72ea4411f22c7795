package com.telsalix.search.model.service.openai;

import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * Represents a request model for sending an image in a base64-encoded format within an OpenAI API request.
 * The model converts the provided InputStream of image data into a base64-encoded string,
 * which is then prefixed with the JPEG image MIME type.
 */
public class ImageBase64RequestModel extends DefaultModel {

    /**
     * Holds the complete data URL. The MIME prefix is always image/jpeg, whatever format the bytes
     * are in.
     */
    private final String data;

    /**
     * Constructs an instance of the ImageBase64RequestModel.
     * This class processes the provided InputStream, converts its data to a base64 string,
     * and prepares it for use in API requests where image data is required in a base64 format.
     *
     * @param image InputStream containing the image data to be processed and encoded.
     * @throws IOException if there is an error reading the InputStream or the stream is empty.
     */
    public ImageBase64RequestModel(final InputStream image) throws IOException {

        // A null stream fails with IllegalArgumentException, not IOException, so callers that
        // catch only IOException will not see it.
        if (image == null) throw new IllegalArgumentException("InputStream is null");

        // Read all bytes from the InputStream
        byte[] imageBytes = IOUtils.toByteArray(image);
        // An empty stream is rejected here rather than producing a URL with nothing after the
        // comma.
        if (imageBytes.length == 0) {
            throw new IOException("InputStream is empty");
        }

        // Convert the byte array to a base64 string
        String base64Image = Base64.getEncoder().encodeToString(imageBytes);

        // Create the data field with the appropriate MIME type prefix
        this.data = "data:image/jpeg;base64," + base64Image;
    }

    /**
     * Retrieves the base64-encoded image data with the MIME type prefix.
     *
     * @return A string containing the base64-encoded image data prefixed with "data:image/jpeg;base64,".
     */
    public String getData() {
        return this.data;
    }
}
