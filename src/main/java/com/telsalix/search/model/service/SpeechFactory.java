/*
 * Picks a speech back end from the tenant's speech setting at construction and routes
 * transcription and uploads to it. With an empty setting the model is null: fetchContent then
 * returns null instead of a transcript, and upload does nothing, so callers must handle a null
 * TranscriptModel. Transcription goes through Service.retry, while upload is called once. An
 * unknown setting throws HSRequestException from the constructor.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.aws.speech.AmazonTranscribeModel;
import com.telsalix.search.model.service.azure.AzureSpeechModel;
import com.telsalix.search.model.service.google.GoogleSpeechModel;
import com.telsalix.search.model.service.local.WhisperSpeechModel;
import com.telsalix.search.model.service.mock.MockedSpeechModel;
import com.telsalix.search.service.Service;

import java.io.IOException;

import javax.sound.sampled.AudioInputStream;

import kong.unirest.UnirestException;

public class SpeechFactory extends ServiceFactory {

    private final ISpeechModel model;

    public SpeechFactory(Tenant tenant) throws HSException {
        super(tenant);
        // initModel depends on the tenant set by super, so these two lines must stay in this
        // order.
        this.model = initModel();
    }

    public TranscriptModel fetchContent(AudioInputStream audio) throws UnirestException, IOException, HSException, InterruptedException {
        if (model == null) {
            return null;
        }
        return Service.retry(() -> model.fetchContent(audio), 5, 5000);
    }

    public void upload(PartialContentModel contentModel) throws IOException, HSException {
        if (model == null) {
            // Without a back end the upload is skipped with no log entry.
            return;
        }
        model.upload(contentModel);
    }

    private ISpeechModel initModel() throws HSException {
        String model = SystemConfigurations.tenant(getTenant()).getSpeechModel();
        return switch (model) {
            case "" -> null;
            case "MockedSpeechModel" -> new MockedSpeechModel(getTenant());
            case "AzureSpeechModel" -> new AzureSpeechModel(getTenant());
            case "AmazonTranscribeModel" -> new AmazonTranscribeModel(getTenant());
            case "GoogleSpeechModel" -> new GoogleSpeechModel(getTenant());
            case "WhisperSpeechModel" -> new WhisperSpeechModel(getTenant());
            default ->
                    throw new HSRequestException("SpeechFactory does not support class: " + model);
        };
    }

    @Override
    public IServiceModel get() {
        return this.model;
    }
}
