/*
 * Builds Javalin with the project's setup and filter calls on a random local port and checks the
 * HTTP surface without starting any backend. It first writes a properties file with a global limit
 * of six requests, points the config system property at it and resets SystemConfigurations. It
 * then reads the OpenAPI document, the Swagger page and its security header. Finally it repeats
 * one invalid request until the rate limit answers with a ReturnModel 429.
 */
package com.telsalix.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsalix.search.configuration.SystemConfigurations;

import io.javalin.Javalin;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Javalin built as Main builds it serves the generated OpenAPI documents, Swagger UI,
 * the global rate limit and exceptions as ReturnModel JSON.
 */
class OpenApiSwaggerTest {

    private final HttpClient client = HttpClient.newHttpClient();

    private HttpResponse<String> get(Javalin app, String path) throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + app.port() + path);
        return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesOpenApiSwaggerAndErrors(@TempDir Path dir) throws Exception {
        // an existing truststore, so that CertManager creates none in the working directory
        KeyStore trust = KeyStore.getInstance("JKS");
        // Loading null creates an empty keystore. Storing it under the same password the
        // properties give leaves a valid file for the truststore setting.
        trust.load(null, "secret".toCharArray());
        try (OutputStream out = Files.newOutputStream(dir.resolve("trust.jks"))) {
            trust.store(out, "secret".toCharArray());
        }
        // Key prefix shared by every service setting written below.
        String p = "com.telsalix.p4search.service.";
        Files.writeString(dir.resolve("service.properties"), p + "external-url=http://localhost:1601\n"
                + p + "global-rate-limit=6\n" + p + "truststore=" + dir.resolve("trust.jks") + "\n"
                + p + "trustpass=secret\n");
        // System properties last for the whole JVM, so later tests in the same run also see this
        // config path and the test flag.
        System.setProperty("com.telsalix.search.config", dir.resolve("service.properties").toString());
        System.setProperty("com.telsalix.search.test", "MOCKED");
        // Runs only after both properties are set, so configuration read from here on uses them.
        SystemConfigurations._reset();

        // Port 0 lets Javalin pick a free port, which get reads back through app.port().
        Javalin app = Javalin.create(cfg -> {
            JavalinSetup.config(cfg);
            JavalinFilters.responses(cfg);
            JavalinFilters.swagger(cfg);
            JavalinFilters.exceptions(cfg);
        }).start("127.0.0.1", 0);
        try {
            ObjectMapper json = new ObjectMapper();
            JsonNode doc = json.readTree(get(app, "/openapi?v=v1").body());
            // paths are relative to the server URL: POST /api/v1/search/raw
            assertTrue(doc.at("/paths/~1search~1raw").has("post"));
            // The server URL is the external URL plus /api/v1, which is why the path keys above
            // lack that prefix.
            assertEquals("http://localhost:1601/api/v1", doc.at("/servers/0/url").asText());
            JsonNode schemes = doc.at("/components/securitySchemes");
            assertEquals("basic", schemes.at("/BasicAuth/scheme").asText());
            assertEquals("bearer", schemes.at("/BearerAuth/scheme").asText());
            assertEquals("X-Auth-Token", schemes.at("/ApiKeyAuth/name").asText());

            HttpResponse<String> ui = get(app, "/swagger");
            assertTrue(ui.body().contains("url: '/openapi?v=v1'"));
            // The page must carry exactly the policy that swaggerCSP returns; a missing header is
            // read as an empty string and fails the comparison.
            assertEquals(JavalinSetup.swaggerCSP(), ui.headers().firstValue("Content-Security-Policy").orElse(""));

            // a bad query parameter is a 400 ReturnModel; past the global limit (6/min) a 429 ReturnModel
            HttpResponse<String> invalid = get(app, "/api/v1/ready?waitFor=soon");
            // waitFor=soon is not an accepted value, so the request is rejected with 400, and the
            // JSON body repeats that code.
            assertEquals(400, invalid.statusCode());
            assertEquals(400, json.readTree(invalid.body()).at("/status/code").asInt());
            // Starts from the 400 response and sends at most six more requests, stopping at the
            // first 429. With a limit of six per minute, the earlier requests may also count
            // toward it.
            HttpResponse<String> limited = invalid;
            for (int i = 0; i < 6 && limited.statusCode() != 429; i++) {
                limited = get(app, "/api/v1/ready?waitFor=soon");
            }
            assertEquals(429, json.readTree(limited.body()).at("/status/code").asInt());
        } finally {
            // Stops the server even when an assertion fails, so its port is freed.
            app.stop();
        }
    }
}
