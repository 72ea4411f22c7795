/*
 * Transcribes audio with Amazon Transcribe streaming and hands uploads to a shared background
 * pool, using the tenant's speech settings. The settings fields are read once per instance; their
 * initializers run after super(tenant), so getTenant() is already set. fetchContent opens an async
 * streaming client aimed at the regional endpoint. It wraps that client in
 * TranscribeStreamingSynchronousClient to wait for the text, then returns the text with a fixed
 * confidence of 1.0.
 */
package com.telsalix.search.model.service.aws.speech;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;
import com.telsalix.search.model.service.aws.AWSDefaultModel;
import com.telsalix.search.uploader.AwsUploadTask;
import com.telsalix.search.uploader.UploadTask;
import com.telsalix.search.uploader.UploaderPool;

import java.io.IOException;
import java.net.URI;

import javax.sound.sampled.AudioInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.ServiceMetadata;
import software.amazon.awssdk.services.transcribestreaming.TranscribeStreamingAsyncClient;

public class AmazonTranscribeModel extends AWSDefaultModel implements ISpeechModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(AmazonTranscribeModel.class);
    
    /**
     * These values are a snapshot taken at construction, so a later config change is not seen by
     * this instance.
     */
    private final String host = SystemConfigurations.tenant(getTenant()).getSpeechHost();
    private final String lang = SystemConfigurations.tenant(getTenant()).getSpeechLang();
    private final String key = SystemConfigurations.tenant(getTenant()).getSpeechKey();
    private final float threshold = SystemConfigurations.tenant(getTenant()).getSpeechThreshold();

    /**
     * The constructor declares HSException because the field initializers call config lookups that
     * can throw it.
     */
    public AmazonTranscribeModel(Tenant tenant) throws HSException {
        super(tenant);
    }
    
    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getName() {
        return "Amazon Speech to Text";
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
        return 0;
    }

    @Override
    public String getUrl() throws HSException {
        // Region.of does not map host strings; it only wraps them, so the host must already be a
        // region id.
        Region region = Region.of(getHost());
        return "https://transcribestreaming." + region.toString().toLowerCase().replace('_', '-') + ".amazonaws.com";
    }

    @Override
    public boolean isUp() {
        try {
            // The region is checked against the metadata of the streaming service, not batch
            // Transcribe.
            ServiceMetadata service = ServiceMetadata.of("transcribestreaming");
            return service.regions().contains(getRegion());
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }
    
    @Override
    public void upload(final PartialContentModel contentModel) throws IOException, HSException {
        // The content goes to the shared UploaderPool as a task bound to this tenant; this method
        // does not wait on any result.
        UploadTask task = new AwsUploadTask(getTenant(), contentModel);
        UploaderPool.getInstance().submit(task);
    }
    
    @Override
    public TranscriptModel fetchContent(final AudioInputStream audio) throws HSException {
        // The async client is closed once the transcript has been returned.
        try (TranscribeStreamingAsyncClient asyncClient = getClient()) {
            TranscribeStreamingSynchronousClient synchronousClient = new TranscribeStreamingSynchronousClient(getTenant(), asyncClient);
            String transcript = synchronousClient.transcribeFile(audio, getLang());
            // No score is taken from the transcript, so confidence is fixed at 1.0.
            return new TranscriptModel(transcript, 1.0f);
        }
    }

    /**
     * The explicit endpoint override sits alongside the region. Any failure here, whether bad
     * credentials, a malformed URI or a builder error, is wrapped in a new HSException.
     */
    private TranscribeStreamingAsyncClient getClient() throws HSException {
        Region region = Region.of(getHost());
        try {
            return TranscribeStreamingAsyncClient.builder()
                    .credentialsProvider(getCredentials())
                    .endpointOverride(new URI(getUrl()))
                    .region(region)
                    .build();
        } catch (Exception e) {
            throw new HSException(e);
        }
    }
}
