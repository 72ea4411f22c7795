/*
 * Converts the input to 16 kHz mono PCM, opens an asynchronous Transcribe stream, and feeds it
 * audio events through a SimplePublisher from the calling thread. Meanwhile the handler's
 * subscriber, run by the SDK, appends final results to a shared buffer. The future from
 * startStreamTranscription links both sides: sending stops once it finishes, and the method waits
 * on it before returning the text.
 */
package com.telsalix.search.model.service.aws.speech;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.transcribestreaming.TranscribeStreamingAsyncClient;
import software.amazon.awssdk.services.transcribestreaming.model.AudioEvent;
import software.amazon.awssdk.services.transcribestreaming.model.AudioStream;
import software.amazon.awssdk.services.transcribestreaming.model.MediaEncoding;
import software.amazon.awssdk.services.transcribestreaming.model.Result;
import software.amazon.awssdk.services.transcribestreaming.model.StartStreamTranscriptionRequest;
import software.amazon.awssdk.services.transcribestreaming.model.StartStreamTranscriptionResponseHandler;
import software.amazon.awssdk.services.transcribestreaming.model.TranscriptEvent;
import software.amazon.awssdk.utils.async.SimplePublisher;

/**
 * Transcribes a whole audio stream with Amazon Transcribe streaming and waits for the final transcript.
 */
public class TranscribeStreamingSynchronousClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranscribeStreamingSynchronousClient.class);

    /** 16 kHz mono signed 16-bit little-endian PCM, as Transcribe streaming expects. */
    private static final AudioFormat PCM = new AudioFormat(16000, 16, 1, true, false);
    /** 100 ms of audio per event. */
    private static final int CHUNK = 3200;
    /**
     * Applied separately to each chunk send and to the final wait, so a long file has no single
     * overall limit.
     */
    private static final long TIMEOUT_SECONDS = 300;

    private final Tenant tenant;
    private final TranscribeStreamingAsyncClient client;

    public TranscribeStreamingSynchronousClient(Tenant tenant, TranscribeStreamingAsyncClient client) {
        this.tenant = tenant;
        this.client = client;
    }

    /**
     * @param audio PCM audio (any rate and channel count; converted to 16 kHz mono)
     * @param lang  language code, e.g. {@code en-US}
     * @return the final (non-partial) results joined by spaces
     */
    public String transcribeFile(AudioInputStream audio, String lang) throws HSException {
        LOGGER.info("Amazon Transcribe streaming ({}) for tenant: {}", lang, tenant.getTenantID());
        // A StringBuffer is used because the subscriber may append from an SDK thread while this
        // thread reads it at the end.
        StringBuffer transcript = new StringBuffer();
        // The rate comes from PCM, so the request declares the same 16000 Hz that the converted
        // audio has.
        StartStreamTranscriptionRequest request = StartStreamTranscriptionRequest.builder()
                .languageCode(lang)
                .mediaEncoding(MediaEncoding.PCM)
                .mediaSampleRateHertz((int) PCM.getSampleRate())
                .build();
        StartStreamTranscriptionResponseHandler handler = StartStreamTranscriptionResponseHandler.builder()
                .subscriber(event -> {
                    if (event instanceof TranscriptEvent t) {
                        for (Result r : t.transcript().results()) {
                            // Only final results with at least one alternative are kept; the first
                            // alternative is taken, and the trailing space is trimmed on return.
                            if (!r.isPartial() && !r.alternatives().isEmpty()) {
                                transcript.append(r.alternatives().get(0).transcript()).append(' ');
                            }
                        }
                    }
                })
                .build();

        SimplePublisher<AudioStream> publisher = new SimplePublisher<>();
        CompletableFuture<Void> done = client.startStreamTranscription(request, publisher, handler);
        // Converting from an unsupported source format throws IllegalArgumentException, which is
        // caught below.
        try (AudioInputStream pcm = AudioSystem.getAudioInputStream(PCM, audio)) {
            byte[] chunk = new byte[CHUNK];
            int n;
            // At 16000 samples/s, 2 bytes and 1 channel, 3200 bytes is 100 ms. readNBytes returns
            // 0, not -1, at end of stream. The isDone test stops reading once the stream has ended
            // or failed.
            while (!done.isDone() && (n = pcm.readNBytes(chunk, 0, CHUNK)) > 0) {
                // copyOf trims the event to n bytes and detaches it from the reused buffer, so a
                // last read of 1000 bytes gives a 1000-byte event.
                AudioEvent event = AudioEvent.builder().audioChunk(SdkBytes.fromByteArray(Arrays.copyOf(chunk, n))).build();
                // stop sending if the stream failed: the event would never be requested
                CompletableFuture.anyOf(publisher.send(event), done).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
            // Marks the end of the audio; without it the stream would stay open and the wait below
            // would run to its timeout.
            publisher.complete();
            done.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (IOException | IllegalArgumentException | ExecutionException | TimeoutException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag, which is cleared when InterruptedException is
                // thrown, so callers still see it.
                Thread.currentThread().interrupt();
            }
            // Cancels the request future on any failure, including a timed-out send; on a future
            // that has already completed it has no effect.
            done.cancel(true);
            throw new HSException(e);
        }
        // With no final results this is an empty string.
        return transcript.toString().trim();
    }
}
