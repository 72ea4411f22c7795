/*
 * Speech-to-text client that copies the tenant's speech settings and posts a
 * GoogleSpeechRequestModel to the recognize endpoint. It merges the returned alternatives into one
 * TranscriptModel. Alternatives below the speech threshold are dropped, and the rest are joined
 * with spaces and their confidences averaged. It extends TenantModel directly and repeats the
 * setting and probe logic of GoogleDefaultModel.
 */
package com.telsalix.search.model.service.google;

import com.google.gson.Gson;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.DefaultModel;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

public class GoogleSpeechModel extends TenantModel implements ISpeechModel {

    private final String host;
    private final String lang;
    private final String key;
    private final float threshold;
    private final int best;

    public GoogleSpeechModel(Tenant tenant) throws HSException {
        super(tenant);
        host = SystemConfigurations.tenant(getTenant()).getSpeechHost();
        lang = SystemConfigurations.tenant(getTenant()).getSpeechLang();
        key = SystemConfigurations.tenant(getTenant()).getSpeechKey();
        threshold = SystemConfigurations.tenant(getTenant()).getSpeechThreshold();
        // best comes from the auto-detect setting shared with image detection, and build does not
        // apply it.
        best = SystemConfigurations.tenant(getTenant()).getAutoBest();
    }

    @Override
    public String getHost() {
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public String getName() {
        return "Google Speech to Text";
    }

    @Override
    public String getLang() {
        return lang;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    @Override
    public String getUrl() throws HSException {
        return getHost() + "v1/speech:recognize?key=" + getKey();
    }

    @Override
    public boolean isUp() {
        try {
            // The probe sends no audio, so a rejection is expected even when the service is up.
            // The catch below tells that expected rejection apart from real failures.
            HttpResponse<String> response = Unirest.post(getUrl()).asString();
            HSException.check(response);
            return true;
        } catch (HSException | UnirestException e) {
            // An empty request is rejected with this message when the service is reachable.
            return e.getLocalizedMessage().contains("RecognitionAudio not set.");
        }
    }

    @Override
    public void upload(PartialContentModel contentModel) {

    }

    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws HSException {
        // Building the request reads the whole audio stream. A read failure surfaces as
        // UncheckedIOException, not HSException.
        DefaultModel request = new GoogleSpeechRequestModel(audio, this);
        HttpResponse<String> response = Unirest.post(getUrl()).body(request.toJson()).asString();

        // The check runs before parsing, so a rejected reply raises HSException instead of being
        // built.
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    private TranscriptModel build(String json) {

        Speech speech = new Gson().fromJson(json, Speech.class);
        // A reply with no results gives null rather than an empty transcript, so callers must
        // handle null.
        if (speech.results == null || speech.results.isEmpty()) {
            return null;
        }

        List<String> transcriptText = new ArrayList<>();
        float confidenceSum = 0f;

        for (Result r : speech.results) {
            // Every alternative of every result is considered. The request asks for one
            // alternative per result.
            for (Alternative a : r.alternatives) {
                if (a.confidence < getThreshold()) {
                    continue;
                }
                transcriptText.add(a.transcript);
                confidenceSum += a.confidence;
            }
        }

        // If every alternative is below the threshold, the result is null as well.
        if (transcriptText.isEmpty()) {
            return null;
        }

        String transcript = String.join(" ", transcriptText);
        // The confidence is the mean over the kept alternatives only. For "hello" at 0.9 and
        // "world" at 0.7, the result is "hello world" with 1.6 / 2 = 0.8.
        Float confidence = confidenceSum / transcriptText.size();

        return new TranscriptModel(transcript, confidence);
    }

    private static class Speech {
        List<Result> results;
    }

    private static class Result {
        List<Alternative> alternatives;
        String resultEndTime;
        String languageCode;
    }

    private static class Alternative {
        String transcript;
        float confidence;
    }
}
