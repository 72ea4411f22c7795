/*
 * Reads an image stream fully into memory and keeps it as a base64 data URI for ClipModel's
 * request body; null input throws IllegalArgumentException and empty input throws IOException.
 */
package com.telsalix.search.model.service.local;

import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public class ClipRequestModel extends DefaultModel {

    private final String data;

    public ClipRequestModel(InputStream stream) throws IOException {
        if(stream == null){
            throw new IllegalArgumentException("InputStream is null");
        }
        byte[] bytes = IOUtils.toByteArray(stream);
        if(bytes.length==0){
            throw new IOException("InputStream is empty");
        }
        String content = Base64.getEncoder().encodeToString(bytes);
        // The jpeg media type is fixed, whatever format the bytes hold.
        data = "data:image/jpeg;base64," + content;
    }

    String getData() {
        return data;
    }
}
