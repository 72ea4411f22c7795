/*
 * Builds the recognize request body from a config and the audio. The config is taken from the
 * audio stream's format and the model's language, and the audio bytes are encoded as Base64. The
 * encoding is set to LINEAR16 whatever the stream's format says. The channel count and sample rate
 * are copied from that format. A read failure is logged and rethrown as an unchecked exception.
 */
package com.telsalix.search.model.service.google;

import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleSpeechRequestModel extends DefaultModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleSpeechRequestModel.class);

    private Config config;
    private Audio audio;

    public GoogleSpeechRequestModel(AudioInputStream stream, GoogleSpeechModel model) {
        config = new Config(stream.getFormat(), model.getLang());
        audio = new Audio(stream);
    }

    private static class Config {
        String encoding;
        int sampleRateHertz;
        int audioChannelCount;
        boolean enableSeparateRecognitionPerChannel;
        String languageCode;
        int maxAlternatives;
        boolean profanityFilter;
        String model;
        boolean useEnhanced;

        public Config(AudioFormat fmt, String lang) {
            encoding = "LINEAR16";
            // AudioFormat reports -1 (NOT_SPECIFIED) for an unknown channel count, and that value
            // would be sent as it is.
            audioChannelCount = fmt.getChannels();
            enableSeparateRecognitionPerChannel = false;
            // One alternative per result is requested, and GoogleSpeechModel.build then filters it
            // by threshold.
            maxAlternatives = 1;
            profanityFilter = false;
            this.model = "default";
            useEnhanced = false;

            // The float rate is truncated, e.g. 44100.0 gives 44100. An unspecified rate of -1.0
            // becomes -1.
            sampleRateHertz = (int) fmt.getSampleRate();
            languageCode = lang;
        }
    }

    private static class Audio {
        String content;

        public Audio(AudioInputStream stream) {
            try {
                // The stream is read to its end and is not closed here.
                byte[] bytes = stream.readAllBytes();
                byte[] encode = Base64.getEncoder().encode(bytes);
                content = new String(encode, StandardCharsets.UTF_8);
            } catch (IOException e) {
                LOGGER.error("Unable to process audio stream: " + e.getLocalizedMessage(), e);
                // Rethrowing as unchecked lets the constructor declare no checked exception. The
                // failure still reaches the caller of fetchContent.
                throw new UncheckedIOException(e);
            }
        }
    }

}
