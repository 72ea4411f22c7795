package com.telsalix.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalix.elastic.standin.ElasticStandIn;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main starts the whole service against the Perforce and Elasticsearch stand-ins and reports its status. */
class MainStartTest {

    private final HttpClient client = HttpClient.newHttpClient();

    /** The /status checks by name, as the given X-Auth-Token sees them. */
    private Map<String, JsonNode> status(String url, String token) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url + "/api/v1/status"))
                .header("X-Auth-Token", token).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        Map<String, JsonNode> checks = new HashMap<>();
        // Each entry of the data array is keyed by its name field; where names repeat, only the
        // last entry is kept.
        new ObjectMapper().readTree(response.body()).path("data").forEach(c -> checks.put(c.path("name").asText(), c));
        return checks;
    }

    @Test
    void startsAgainstTheStandInsAndReportsStatus(@TempDir Path dir) throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed again so the service
        // itself can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port;
        // ElasticStandIn.start(0) also takes a free port. Its actual port goes into the
        // configuration together with the service host, port and external URL built from url.
        TestSupport.config(dir, ElasticStandIn.start(0).getAddress().getPort(), TestSupport.K + "service.host=127.0.0.1\n"
                + TestSupport.K + "service.port=" + port + "\n" + TestSupport.K + "service.external-url=" + url + "\n", "");
        // the ping extension GETs the service itself
        Files.writeString(dir.resolve("p4/extension-config.properties"), "helix-core-search-ping.url=" + url + "/api/v1/status/time\n");
        // Main.main does not return while the service runs, so it gets its own thread. A checked
        // exception there is rethrown unchecked and ends only that thread.
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[0]); // joins its workers for ever
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "main");
        // A daemon thread, so the still-running service does not keep the JVM alive once the tests
        // finish.
        main.setDaemon(true);
        main.start();
        // Polls every 100 ms, up to 1200 times, so startup gets about two minutes before the
        // assertion below fails.
        for (int i = 0; i < 1200 && !Main.isReady(); i++) {
            Thread.sleep(100);
        }
        assertTrue(Main.isReady());
        HttpResponse<String> ready = client.send(HttpRequest.newBuilder(URI.create(url + "/api/v1/ready")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, ready.statusCode());

        // The assertions expect the token tok to be accepted, giving every check with its
        // description and the extension checks.
        Map<String, JsonNode> admin = status(url, "tok");
        for (String check : List.of("p4-status", "p4-auth", "p4-index", "es-status", "url-status", "ready")) {
            assertEquals("SUCCESS", admin.get(check).path("status").asText(), check);
        }
        // The license check carries a description saying the server is unlicensed; the anonymous
        // call below sees the same check as WARNING.
        assertEquals("Unlicensed server: basic index only", admin.get("license").path("description").asText());
        assertTrue(admin.containsKey("ping-ext"));
        // anybody else gets the states only: no descriptions, no extension checks
        Map<String, JsonNode> anonymous = status(url, "not-the-token");
        assertEquals("WARNING", anonymous.get("license").path("status").asText());
        assertFalse(anonymous.get("license").has("description"));
        assertFalse(anonymous.containsKey("ping-ext"));
    }
}
