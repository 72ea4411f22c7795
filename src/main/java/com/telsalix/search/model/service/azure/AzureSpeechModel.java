/*
 * Speech-to-text client for Azure. It sits outside the AzureDefaultModel hierarchy but repeats its
 * host check and key header. Host, language, key and threshold come from the tenant's speech
 * settings, while best reuses the auto-detect setting. fetchContent re-encodes the audio as WAV in
 * memory and posts it to the recognition endpoint with detailed output. build returns the first
 * alternative only when its confidence meets the threshold.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureSpeechModel extends TenantModel implements ISpeechModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureSpeechModel.class);
    /**
     * Field initializers run after super(tenant) returns, so getTenant() here sees the tenant
     * passed to the constructor; values are read once.
     */
    private final String host = SystemConfigurations.tenant(this.getTenant()).getSpeechHost();
    private final String lang = SystemConfigurations.tenant(this.getTenant()).getSpeechLang();
    private final String key = SystemConfigurations.tenant(this.getTenant()).getSpeechKey();
    private final float threshold = SystemConfigurations.tenant(this.getTenant()).getSpeechThreshold();
    /**
     * Taken from the auto-detect setting, not from a speech-specific one.
     */
    private final int best = SystemConfigurations.tenant(this.getTenant()).getAutoBest();



    public AzureSpeechModel(final Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getHost() throws HSRequestException {
        if (!this.host.startsWith("http")) {
            throw new HSRequestException("Azure host missing protocol http(s)");
        } else {
            return this.host.endsWith("/") ? this.host : this.host + "/";
        }
    }

    @Override
    public String getName() {
        return "Azure Speech to Text";
    }

    @Override
    public String getLang() {
        return this.lang;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public float getThreshold() {
        return this.threshold;
    }

    @Override
    public int getBest() {
        return this.best;
    }

    @Override
    public String getUrl() throws HSException {
        return this.getHost()+ "speech/recognition/conversation/cognitiveservices/v1?" +
                "language=" + this.getLang() +
                "&format=detailed";
    }

    @Override
    public boolean isUp() {
        // The health check is a GET on the recognition URL itself; only HSException and
        // UnirestException are caught, so other runtime exceptions propagate.
        try {
            final HttpResponse<String> res = Unirest.get(this.getUrl())
                    .header("Ocp-Apim-Subscription-Key", this.getKey())
                    .asString();

            HSException.check(res);
            return true;
        } catch (HSException | UnirestException e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void upload(PartialContentModel contentModel) {
        // Nothing to do here
    }

    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws
            UnirestException,
            HSException {
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // Writes the stream as WAVE into memory whatever its source format, so the whole clip
            // is buffered before the request.
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, os);

            final HttpResponse<String> response = Unirest.post(getUrl())
                    .header("Ocp-Apim-Subscription-Key", this.getKey())
                    .header("Content-Type", "application/octet-stream")
                    .body(os.toByteArray())
                    .asString();

            HSException.check(response);

            final String responseJson = response.getBody();
            return build(responseJson);

        } catch (IOException e) {
            throw new HSException("Unable to convert into Wave format: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null both when there are no alternatives and when the first one falls below the
     * threshold; with a threshold of 0.5, a confidence of 0.42 gives null. Later alternatives are
     * never considered.
     */
    private TranscriptModel build(final String json) {
        final Speech speech = new Gson().fromJson(json, Speech.class);
        if (speech.NBest != null && !speech.NBest.isEmpty()) {
            final NBest nbest = speech.NBest.get(0);
            if (nbest.Confidence < this.getThreshold()) {
                return null;
            }
            return new TranscriptModel(nbest.Display, nbest.Confidence);
        }
        return null;
    }

    /**
     * Capitalized field names match the response JSON keys, which Gson maps by field name.
     */
    private static class Speech {
        String RecognitionStatus;
        String Offset;
        String Duration;
        List<NBest> NBest;
        String DisplayText;
    }

    private static class NBest {
        float Confidence;
        String Lexical;
        String ITN;
        String MaskedITN;
        String Display;
    }
}
