/*
 * Holds one transcript text with its confidence. The confidence is a boxed Float, also public as a
 * field, so it can be null and must be checked before unboxing.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.model.DefaultModel;

public class TranscriptModel extends DefaultModel {
    private String transcript;
    public Float confidence;

    public TranscriptModel() {
    }

    public TranscriptModel(String transcript, Float confidence) {
        this.transcript = transcript;
        this.confidence = confidence;
    }

    public Float getConfidence() {
        return confidence;
    }

    public String getTranscript() {
        return transcript;
    }
}
