/*
 * Builds the JSON body for the image annotate call. The body holds a single request carrying one
 * feature, whose type comes from the calling model, and the image bytes encoded as Base64.
 * GoogleDefaultModel.fetch serialises it through toJson.
 */
package com.telsalix.search.model.service.google;

import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class GoogleRequestModel extends DefaultModel {
    private List<Request> requests;

    public GoogleRequestModel(InputStream stream, GoogleDefaultModel model) throws IOException {
        requests = new ArrayList<>();
        requests.add(new Request(stream, model));
    }

    private class Request {

        List<Feature> features;
        Image image;

        public Request(InputStream stream, GoogleDefaultModel model) throws IOException {
            features = new ArrayList<>();
            // maxResults is fixed at 10 for every feature type. The label model's best limit can
            // only trim that count further after the reply arrives.
            features.add(new Feature(model.getType(), 10));
            image = new Image(stream);
        }
    }

    private class Feature {
        String type;
        int maxResults;

        public Feature(String type, int maxResults) {
            this.type = type;
            this.maxResults = maxResults;
        }
    }

    private class Image {
        String content;

        public Image(InputStream stream) throws IOException {
            // The whole image is read into memory, which leaves the stream at its end.
            // IOUtils.toByteArray does not close the stream.
            byte[] bytes = IOUtils.toByteArray(stream);
            byte[] encode = Base64.getEncoder().encode(bytes);
            // Base64 output is pure ASCII, so decoding it as UTF-8 gives the same characters.
            content = new String(encode, StandardCharsets.UTF_8);
        }
    }

}
