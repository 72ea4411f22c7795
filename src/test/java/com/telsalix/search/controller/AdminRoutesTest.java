/*
 * Starts the ElasticStandIn server on a free port and writes a configuration that points at it,
 * with a log4j2 file under the temp directory. It then brings up the Perforce and Elasticsearch
 * services, the log tail and the JavalinEndpoints routes, and drives the admin routes over HTTP
 * and WebSocket. All tests share this one server, configuration and temp directory, so changes
 * such as the help URL or the index filter stay visible to the tests that run after them. call
 * always sends the X-Auth-Token "tok" that the configuration defines. data also requires status
 * 200 and returns the response's data field.
 */
package com.telsalix.search.controller;

import static com.telsalix.search.TestSupport.K;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telsalix.elastic.standin.ElasticStandIn;
import com.telsalix.search.JavalinEndpoints;
import com.telsalix.search.JavalinFilters;
import com.telsalix.search.LogTail;
import com.telsalix.search.TestSupport;
import com.telsalix.search.service.ElasticService;
import com.telsalix.search.service.PerforceService;

import io.javalin.Javalin;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The admin, configuration, log, trust store, statistics, status and install routes against the stand-ins. */
class AdminRoutesTest {

    @TempDir
    static Path dir;
    private static HttpServer es;
    private static Javalin app;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port. The chosen port is read back from the server's
        // address for the configuration and for esUrl.
        es = ElasticStandIn.start(0);
        TestSupport.config(dir, es.getAddress().getPort(), K + "service.log=" + dir.resolve("log4j2.xml") + "\n", "");
        // The RollingFile appender writes log/p4search.log with only the message on each line
        // (%m%n) at info level. The live-log, current-log and log-list checks rely on this file
        // name and directory.
        Files.writeString(dir.resolve("log4j2.xml"), "<Configuration><Appenders><RollingFile name=\"RollingFile\""
                + " fileName=\"" + dir.resolve("log/p4search.log") + "\" filePattern=\"x-%i.log\"><PatternLayout"
                + " pattern=\"%m%n\"/><SizeBasedTriggeringPolicy size=\"50 MB\"/></RollingFile></Appenders><Loggers>"
                + "<Root level=\"info\"><AppenderRef ref=\"RollingFile\"/></Root></Loggers></Configuration>");
        PerforceService.waitFor(); // as Main: Perforce keys, then the index
        ElasticService.waitFor();
        LogTail.start();
        // Javalin also binds to port 0. app.port() gives the bound port to call and to the
        // WebSocket URI.
        app = Javalin.create(cfg -> {
            JavalinFilters.exceptions(cfg);
            cfg.routes.apiBuilder(JavalinEndpoints::routes);
        }).start("127.0.0.1", 0);
    }

    @AfterAll
    static void stop() {
        app.stop();
        es.stop(0);
    }

    private static String esUrl() {
        return "http://127.0.0.1:" + es.getAddress().getPort();
    }

    /**
     * The body is sent with every method, GET included, as an empty string when the route needs
     * none.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port() + path))
                .header("X-Auth-Token", "tok").method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * path("data") gives a missing node instead of null when the field is absent, which the
     * service.token check relies on.
     */
    private static JsonNode data(String path) throws Exception {
        HttpResponse<String> response = call("GET", path, "");
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body()).path("data");
    }

    @Test
    void propertyIsAPerforceKeyThatSurvivesReload() throws Exception {
        // The property route writes one tenant key, and the PUT body is the new value.
        String sprites = "/api/v1/config/property/" + K + "index.ribbon-sprites";
        assertEquals(200, call("PUT", sprites, "16").statusCode());
        // TestSupport.config leaves the state directory out of its copy, so this key in
        // p4/state/keys.properties can only come from the PUT above.
        assertTrue(Files.readString(dir.resolve("p4/state/keys.properties")).contains("ribbon-sprites=16"));
        // After a reload the GET must still return 16, so the value is read back from the key
        // store and not only held in memory.
        data("/api/v1/config/reload");
        assertEquals("16", data(sprites).asText());
        // elastic.pass is refused with 400 on the tenant property route.
        assertEquals(400, call("PUT", "/api/v1/config/property/" + K + "elastic.pass", "x").statusCode());
        // service.help-url goes through the service route instead, and the public properties route
        // reads it back as helpUrl.
        assertEquals(200, call("PUT", "/api/v1/config/service/" + K + "service.help-url", "http://help").statusCode());
        assertEquals("http://help", data("/api/v1/properties/helpUrl").asText());
        // the combined configuration leaves the tenant's own keys as they are
        data("/api/v1.2/config");
        // service.token is a service setting, so the tenant property route returns no data for it,
        // even after the combined view has been read.
        assertTrue(data("/api/v1/config/property/" + K + "service.token").isMissingNode());
    }

    @Test
    void liveLogAndLogFiles() throws Exception {
        // Each entry is one complete WebSocket text message.
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        WebSocket ws = CLIENT.newWebSocketBuilder().header("X-Auth-Token", "tok").buildAsync(URI.create("ws://127.0.0.1:"
                + app.port() + "/api/v1/log/live"), new WebSocket.Listener() {
                    // A message may arrive in several parts. Parts are appended until last is
                    // true, then the whole text is queued and the buffer is emptied for the next
                    // message.
                    final StringBuilder text = new StringBuilder();

                    public CompletionStage<?> onText(WebSocket w, CharSequence part, boolean last) {
                        text.append(part);
                        if (last) {
                            got.add(text.toString());
                            text.setLength(0);
                        }
                        // request(1) asks for the next message; without it the listener would get
                        // nothing after this one.
                        w.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // On connect the server first sends a message mentioning live-log-limit, then the current
        // log as JSON. Sending "reload" makes it send the log JSON again.
        assertTrue(got.poll(5, TimeUnit.SECONDS).contains("live-log-limit"));
        assertTrue(got.poll(5, TimeUnit.SECONDS).startsWith("{\"log\""));
        ws.sendText("reload", true);
        assertTrue(got.poll(5, TimeUnit.SECONDS).startsWith("{\"log\""));
        // This line goes through SLF4J to the root logger and so into p4search.log, which the live
        // route must then push.
        LoggerFactory.getLogger(AdminRoutesTest.class).info("marker-after-connect");
        String pushed = "";
        // Polls of 1 s repeat for up to 10 s. String.valueOf turns a poll that times out into
        // "null", so the loop goes on until a pushed message holds the marker.
        for (long end = System.currentTimeMillis() + 10000; !pushed.contains("marker") && System.currentTimeMillis() < end; ) {
            pushed = String.valueOf(got.poll(1, TimeUnit.SECONDS));
        }
        assertTrue(pushed.contains("marker-after-connect"), pushed);
        assertEquals("p4search.log", data("/api/v1/log/current").asText());
        // A file written straight into the log directory must appear in the list and download with
        // the same text.
        Files.writeString(dir.resolve("log/old.log"), "old lines");
        assertTrue(data("/api/v1/log/list").toString().contains("old.log"));
        assertEquals("old lines", call("GET", "/api/v1/log/download?fileName=old.log", "").body());
        // A name that climbs out of the log directory with ../ is answered with 400.
        assertEquals(400, call("GET", "/api/v1/log/download?fileName=../cfg/service.properties", "").statusCode());
        assertEquals(200, call("DELETE", "/api/v1/log/delete?fileName=old.log", "").statusCode());
        assertFalse(Files.exists(dir.resolve("log/old.log")));
        // The log configuration route returns the log4j2.xml text written in start.
        assertTrue(data("/api/v1/config/log").asText().contains("RollingFile"));
    }

    @Test
    void elasticCertificateIsFetchedThenTrusted() throws Exception {
        // keytool from the running JDK creates a PKCS12 store with an RSA key pair and a
        // self-signed certificate for CN=es,O=test. Exit code 0 is required before the store is
        // loaded.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-dname", "CN=es,O=test", "-storetype", "PKCS12", "-storepass",
                "secret", "-keystore", dir.resolve("es.p12").toString()).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(dir.resolve("es.p12").toFile()), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; the null trust managers and null random source take the JDK
        // defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        List<String> auth = new ArrayList<>();
        // String.valueOf records a missing Authorization header as "null".
        https.createContext("/", x -> {
            auth.add(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
            x.sendResponseHeaders(401, -1); // a secured host, to a request without credentials
            x.close();
        });
        https.start();
        String hosts = "/api/v1/config/service/" + K + "elastic.hosts";
        // elastic.hosts points at the HTTPS server only while install/certs fetches its
        // certificate. It is set back to the ElasticStandIn URL before any assertion can fail, so
        // the other tests still reach that server.
        call("PUT", hosts, "https://127.0.0.1:" + https.getAddress().getPort());
        HttpResponse<String> fetched = call("POST", "/api/v1/install/certs", "");
        call("PUT", hosts, esUrl());
        https.stop(0);
        // The fetched response must name the certificate subject, with its equals signs escaped.
        assertTrue(fetched.body().contains("cn\\u003des,o\\u003dtest"), fetched.body());
        // A list of one entry also shows that exactly one request reached the host.
        assertEquals(List.of("null"), auth); // no credentials to a host that is not yet trusted
        // Trusting the subject moves it into the store list and leaves the pending list empty.
        // Deleting it then empties the store again.
        assertEquals(200, call("PUT", "/api/v1/trust/store/cn=es,o=test", "").statusCode());
        assertEquals("[\"cn=es,o=test\"]", data("/api/v1/trust/store").toString());
        assertEquals("[]", data("/api/v1/trust/pending").toString());
        assertEquals(200, call("DELETE", "/api/v1/trust/store/cn=es,o=test", "").statusCode());
        assertEquals("[]", data("/api/v1/trust/store").toString());
    }

    @Test
    void statisticsOfANewMonthAreFoundByStatsSearch() throws Exception {
        String stat = "{\"repoName\":\"maven-repo\",\"repoType\":\"MAVEN\",\"event\":\"P4_DOWNLOAD\"}";
        // Two stats in the bulk array plus one sent alone make the 3 hits the stats search must
        // find.
        assertEquals(200, call("PUT", "/api/v1/stats/bulk", "[" + stat + "," + stat + "]").statusCode());
        assertEquals(200, call("PUT", "/api/v1/stats/artifact", stat).statusCode());
        HttpResponse<String> found = call("POST", "/api/v1.1/search/stats", "{\"query\":{\"match\":{\"repoName\":\"maven-repo\"}}}");
        assertEquals(3, new ObjectMapper().readTree(found.body()).path("hits").path("total").path("value").asInt(), found.body());
    }

    @Test
    void indexFilterExcludesPathFromIndexingAndAssetStatsCountTheRest() throws Exception {
        String filter = "/api/v1/install/filter/index";
        // An OVERLAY rule is refused with 400. The accepted filter includes everything except
        // notes.md.
        assertEquals(400, call("POST", filter, "{\"filters\":[{\"type\":\"OVERLAY\",\"left\":\"//...\"}]}").statusCode());
        assertEquals(200, call("POST", filter, "{\"filters\":[{\"order\":0,\"type\":\"INCLUDE\",\"left\":\"//...\"},"
                + "{\"order\":1,\"type\":\"EXCLUDE\",\"left\":\"//depot/main/docs/notes.md\"}]}").statusCode());
        // With notes.md excluded, indexing changes 1 and 2 runs three file tasks. The ids are
        // sorted because the order of the file queue is not part of the check.
        assertEquals(List.of("f:1-//depot/main/art/logo.png#1", "f:1-//depot/main/docs/readme.txt#1",
                "f:2-//depot/main/docs/readme.txt#2"), TestSupport.index(1, 2).stream().sorted().toList());
        assertEquals(200, call("PUT", "/api/v1/autocomplete/depotPath", "").statusCode());
        JsonNode count = data("/api/v1/stats/asset/count").path("categories");
        // The counts follow the files indexed above: one png under IMAGE and the two readme.txt
        // revisions under SOURCE. The SOURCE sum adds one value for each of those two revisions.
        assertEquals("{\"png\":1}", count.path("IMAGE").path("types").toString());
        assertEquals("{\"txt\":2}", count.path("SOURCE").path("types").toString());
        assertEquals(57 + 74, data("/api/v1/stats/asset/size").path("categories").path("SOURCE").path("sum").asLong());
    }

    @Test
    void usageAndAliasesAnswerFromServerState() throws Exception {
        assertEquals(2, data("/api/v1/usage").path("users").asInt());
        assertEquals("index-p4search-000001", data("/api/v1/admin/aliases").path("alias-p4search").path(0).path("name").asText());
        assertEquals("http://127.0.0.1:9/swarm", data("/api/v1/swarm/url").asText());
        // A path under /p4search is answered with a redirect whose Location is the root.
        assertEquals("/", call("GET", "/p4search/x", "").headers().firstValue("Location").orElse(null));
    }

    @Test
    void deletingAnAliasDeletesOnlyItsIndices() throws Exception {
        // Two indices are created directly on Elasticsearch, each with its own alias. The shared
        // prefix of alias-demo and alias-demo2 checks that the delete does not also match the
        // second alias.
        for (String id : List.of("demo", "demo2")) {
            CLIENT.send(HttpRequest.newBuilder(URI.create(esUrl() + "/index-" + id + "-000001")).PUT(HttpRequest
                    .BodyPublishers.ofString("{\"aliases\":{\"alias-" + id + "\":{}}}")).build(), HttpResponse.BodyHandlers.ofString());
        }
        // A successful delete answers 204 with no content.
        assertEquals(204, call("DELETE", "/api/v1.4/admin/aliases/alias-demo", "").statusCode());
        JsonNode aliases = data("/api/v1/admin/aliases");
        assertFalse(aliases.has("alias-demo"), aliases.toString());
        assertEquals("index-demo2-000001", aliases.path("alias-demo2").path(0).path("name").asText(), aliases.toString());
    }
}
