/*
 * Transcribes audio through a tenant-configured HTTP speech service. fetchContent re-encodes the
 * audio as WAV in memory, posts it as a multipart upload to the URL from getUrl, and build turns
 * the JSON reply into a TranscriptModel. Host and language are looked up in the tenant
 * configuration on every call instead of being held in fields.
 */
package com.telsalix.search.model.service.local;

import com.google.gson.Gson;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import kong.unirest.ContentType;
import kong.unirest.HttpResponse;
import kong.unirest.MultipartBody;
import kong.unirest.Unirest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhisperSpeechModel extends TenantModel implements ISpeechModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(WhisperSpeechModel.class);

    public WhisperSpeechModel(Tenant tenant) {
        super(tenant);
    }

    @Override
    public String getName() {
        return "Whisper Speech to Text";
    }

    @Override
    public String getHost() throws HSException {
        return SystemConfigurations.tenant(getTenant()).getSpeechHost();
    }

    @Override
    public String getLang() throws HSException {
        return SystemConfigurations.tenant(getTenant()).getSpeechLang();
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public float getThreshold() {
        return 0;
    }

    @Override
    public int getBest() {
        return 0;
    }

    @Override
    public String getUrl() throws HSException {
        // StringUtils.isEmpty treats null and "" alike, so either one omits the language
        // parameter; with lang "en" the query gains language=en between task and encode.
        if(StringUtils.isEmpty(getLang())){
            return getHost() + "/asr?method=openai-whisper&task=transcribe&encode=true&output=json";
        }
        return getHost() + "/asr?method=openai-whisper&task=transcribe&language=" + getLang() + "&encode=true&output=json";
    }

    @Override
    public boolean isUp() {
        try {
            // Probes the bare host rather than the asr path; failures are logged as warnings and
            // reported as false.
            HttpResponse<String> response = Unirest.get(getHost()).asString();
            HSException.check(response);
            return true;
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void upload(PartialContentModel contentModel) {
    }

    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws HSException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // AudioSystem.write produces a complete WAV file in memory, header included, which is
            // what gets uploaded.
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, os);

            InputStream inputStream = new ByteArrayInputStream(os.toByteArray());


            // Sent as the audio_file form field with an empty file name and an octet-stream
            // content type.
            MultipartBody request = Unirest.post(getUrl())
                    .field("audio_file", inputStream, ContentType.APPLICATION_OCTET_STREAM, "");


            HttpResponse<String> response = request.asString();
            HSException.check(response);


            String responseJson = response.getBody();
            return build(responseJson);
        } catch (IOException e) {
            // An IOException from encoding or the request is wrapped in an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }


    private TranscriptModel build(String json) {
        Speech speech = new Gson().fromJson(json, Speech.class);
        // An absent or empty text gives null rather than an empty transcript, so callers must
        // handle null; confidence is always 1.0.
        if (speech.text == null || speech.text.isEmpty()) {
            return null;
        }
        return new TranscriptModel(speech.text, 1.0F);
    }

    /**
     * Gson matches these fields to reply keys by name, so names such as avg_logprob and
     * no_speech_prob must stay as spelled.
     */
    private static class Speech {
        String text;
        List<Segment> segments;
        String language;
    }

    private static class Segment {
        String id;
        int seek;
        float start;
        float end;
        String text;
        long[] tokens;
        int temperature;
        float avg_logprob;
        float compression_ratio;
        float no_speech_prob;
    }

}
