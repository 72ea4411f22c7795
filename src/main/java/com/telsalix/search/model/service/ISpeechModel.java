/*
 * Contract for speech back ends chosen by SpeechFactory: fetchContent turns an audio stream into a
 * TranscriptModel, and upload takes a PartialContentModel through the same back end.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialContentModel;

import java.io.IOException;

import javax.sound.sampled.AudioInputStream;

public interface ISpeechModel extends IServiceModel {
    String getUrl() throws HSException;
    TranscriptModel fetchContent(AudioInputStream audio) throws HSException;
    void upload(PartialContentModel contentModel) throws IOException, HSException;
    float getThreshold();
    int getBest();
}
