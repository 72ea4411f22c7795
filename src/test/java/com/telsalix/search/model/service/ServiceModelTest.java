/*
 * Runs the cloud detection, OCR and speech models for one tenant against a local HttpServer that
 * answers fixed JSON by path, or against a port with nothing listening. The hosts helper rewrites
 * both service host entries in the tenant's config map, so models built after it call that URL.
 */
package com.telsalix.search.model.service;

import static com.telsalix.search.TestSupport.K;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telsalix.search.TestSupport;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.model.service.azure.AzureSpeechModel;
import com.telsalix.search.model.service.google.GoogleLabelModel;
import com.telsalix.search.model.service.google.GoogleOcrModel;
import com.telsalix.search.model.service.google.GoogleSpeechModel;
import com.telsalix.search.model.service.openai.OpenAiDetectModel;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cloud detect, OCR and speech models against a local HTTP server answering as the services do, or a closed port. */
class ServiceModelTest {

    @TempDir
    static Path dir;
    private static HttpServer server;
    private static final Tenant TENANT = new Tenant("default");
    /** Paths the local server answers, with their JSON bodies; any other path is 404. */
    private static final Map<String, String> ANSWERS = Map.of(
            "/v1/images:annotate", "{\"responses\":[{}]}",
            "/v1/speech:recognize", "{\"results\":[{\"alternatives\":[{\"transcript\":\"hello\",\"confidence\":0.9}]}]}");

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.config(dir, 1, "", "");
        // Port 0 picks a free port; the tests read it back with getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = ANSWERS.get(exchange.getRequestURI().getPath());
            // Unknown paths get {} with status 404, so a model calling an unlisted endpoint sees
            // an error status.
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the encoded body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing ends the exchange so the client receives the complete response.
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    private static void hosts(String url) throws Exception {
        // Writes straight into the map returned by getConfig, so later lookups for this tenant see
        // the new hosts.
        Map<String, String> config = SystemConfigurations.tenant(TENANT).getConfig();
        config.put(K + "auto-detect.host", url);
        config.put(K + "auto-speech.host", url);
    }

    @Test
    void healthChecksAreDownWhenTheHostRefuses() throws Exception {
        int closed;
        // Binding and then closing gives a port with nothing listening, so connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        hosts("http://127.0.0.1:" + closed);
        assertFalse(new GoogleLabelModel(TENANT).isUp());
        assertFalse(new GoogleSpeechModel(TENANT).isUp());
        assertFalse(new OpenAiDetectModel(TENANT).isUp());
        assertFalse(new AzureSpeechModel(TENANT).isUp());
    }

    @Test
    void googleVisionImageWithoutTextOrLabelsHasNoTags() throws Exception {
        hosts("http://127.0.0.1:" + server.getAddress().getPort());
        // The request bytes don't matter, since the server answers by path only; an empty response
        // object yields no text and no labels.
        assertTrue(new GoogleOcrModel(TENANT).fetch(new ByteArrayInputStream(new byte[16])).isEmpty());
        assertTrue(new GoogleLabelModel(TENANT).fetch(new ByteArrayInputStream(new byte[16])).isEmpty());
    }

    @Test
    void googleSpeechTranscribesAudio() throws Exception {
        hosts("http://127.0.0.1:" + server.getAddress().getPort());
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        // 16 kHz, 16-bit, mono, signed little-endian: 320 bytes are 160 frames of 2 bytes,
        // matching the length 160.
        AudioInputStream audio = new AudioInputStream(new ByteArrayInputStream(new byte[320]), format, 160);
        // The transcript is taken from the single alternative in the speech:recognize answer.
        assertEquals("hello", new GoogleSpeechModel(TENANT).fetchContent(audio).getTranscript());
    }
}
