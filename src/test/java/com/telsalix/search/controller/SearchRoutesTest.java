/*
 * Indexes sample changes 1 to 5 with the ElasticStandIn server and elastic.filter on. Javalin then
 * serves the DSL, raw, API and legacy search controllers plus one extra test route. call sends
 * Basic credentials built from a user:ticket pair, json also requires status 200, ids lists each
 * hit's _id, and dsl runs a DSL query for up to 50 hits. Most tests compare what BRUNO and ALICE
 * get for the same request. Some tests change state shared by the whole class, such as
 * elastic.filter and the autocomplete terms.
 */
package com.telsalix.search.controller;

import static com.telsalix.search.TestSupport.K;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telsalix.elastic.standin.ElasticStandIn;
import com.telsalix.search.JavalinFilters;
import com.telsalix.search.TestSupport;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.dsl.autofill.AutoCompleteTerms;
import com.telsalix.search.dsl.autofill.AutoCompleter;
import com.telsalix.search.service.ElasticService;
import com.telsalix.search.service.PerforceService;

import io.javalin.Javalin;
import io.javalin.apibuilder.ApiBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The search routes (DSL, autocomplete, raw, Swarm raw, legacy) against the stand-ins, sample changes 1-5 indexed
 * and the p4search-filter on: alice is excluded from //depot/secret/... (change 3, "mango").
 */
class SearchRoutesTest {

    @TempDir
    static Path dir;
    private static HttpServer es;
    private static Javalin app;
    private static final String BRUNO = "bruno:TICKET-BRUNO-SAMPLE";
    private static final String ALICE = "alice:T-ALICE";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The barrier has two parties, so the test route holds each request until a second one is
     * inside it too. await throws after 10 s if the second request never arrives.
     */
    private static final CyclicBarrier BOTH = new CyclicBarrier(2);

    @BeforeAll
    static void start() throws Exception {
        es = ElasticStandIn.start(0);
        TestSupport.config(dir, es.getAddress().getPort(), K + "elastic.filter=true\n", "");
        PerforceService.waitFor(); // as Main: Perforce keys, the index, the index and type filters
        ElasticService.waitFor();
        InstallController.waitFor();
        // Indexing runs only after the services and install filters are ready, so documents go
        // into the index they set up.
        TestSupport.index(1, 2, 3, 4, 5);
        app = Javalin.create(cfg -> {
            JavalinFilters.exceptions(cfg);
            cfg.routes.apiBuilder(() -> {
                DslSearchController.routes();
                RawSearchController.routes();
                ApiSearchController.routes();
                LegacySearchController.routes();
                // the autocomplete route's steps, each request held after its permissions until both have them
                ApiBuilder.get("test/depotPath", ctx -> {
                    AutoCompleter completer = AutoCompleteTerms.DEPOT_PATH.getCompleter();
                    // setPermission stores the caller's permissions on the completer shared by
                    // both requests before the wait. getSuggested after the wait shows whether one
                    // request's permissions leak into the other's answer.
                    completer.setPermission(ctx);
                    BOTH.await(10, TimeUnit.SECONDS);
                    ctx.json(completer.getSuggested("//depot/s", 10));
                });
            });
        }).start("127.0.0.1", 0);
    }

    @AfterAll
    static void stop() {
        app.stop();
        es.stop(0);
    }

    private static HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        String basic = Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port() + path))
                .header("Authorization", "Basic " + basic).method(method, HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(String method, String path, String user, String body) throws Exception {
        HttpResponse<String> response = call(method, path, user, body);
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    /** @return the ids of the hits of an Elasticsearch search response */
    private static List<String> ids(String method, String path, String user, String body) throws Exception {
        List<String> ids = new ArrayList<>();
        json(method, path, user, body).path("hits").path("hits").forEach(h -> ids.add(h.path("_id").asText()));
        return ids;
    }

    private static List<String> dsl(String query, String user) throws Exception {
        // The query goes into the URL unencoded, so it may hold only characters that are valid
        // there, as content:mango does.
        return ids("GET", "/api/v1.5/search/dsl?size=50&search=" + query, user, "");
    }

    /**
     * A bad request must answer 400 both as the HTTP status and as status.code in the body.
     */
    private static void assertBadRequest(HttpResponse<String> response) throws Exception {
        assertEquals(400, response.statusCode(), response.body());
        assertEquals(400, new ObjectMapper().readTree(response.body()).path("status").path("code").asInt());
    }

    @Test
    void dslFindsByContentAndNameCutByProtectionsOnlyWithTheFilterOn() throws Exception {
        assertEquals(List.of("content-//depot/secret/plan.txt#1"), dsl("content:mango", BRUNO));
        assertEquals(List.of(), dsl("content:mango", ALICE));
        assertEquals(List.of("change-3"), dsl("description:secret", BRUNO));
        assertEquals(4, dsl("fileName:notes.md", ALICE).size());
        assertBadRequest(call("GET", "/api/v1.5/search/dsl?search=foo:bar", ALICE, ""));
        assertEquals("+date: pastMonth", json("GET", "/api/v1.5/dsl/config/default-dsl-query", ALICE, "").path("data").asText());
        // This writes straight into the live service configuration and turns filtering off, so
        // ALICE sees the secret hit. The finally block sets it back to true for the other tests,
        // which expect filtering.
        SystemConfigurations.service().getConfig().put(K + "elastic.filter", "false");
        try {
            assertEquals(List.of("content-//depot/secret/plan.txt#1"), dsl("content:mango", ALICE));
        } finally {
            SystemConfigurations.service().getConfig().put(K + "elastic.filter", "true");
        }
    }

    @Test
    void autocompleteSuggestsAfterPutWithinProtectionsAndNothingAfterDelete() throws Exception {
        String ac = "/api/v1.5/autocomplete/";
        // PUT builds the ext terms, 4 in total, and the prefix t then matches only txt.
        assertEquals(4, json("PUT", ac + "ext", ALICE, "").path("data").path("total").asInt());
        assertEquals("[\"txt\"]", json("GET", ac + "ext?prefix=t", ALICE, "").path("data").toString());
        // ALICE builds the depotPath terms, yet BRUNO still gets secret and ALICE nothing.
        // Suggestions are therefore cut by the protections of the user who asks, not of the user
        // who built them.
        json("PUT", ac + "depotPath", ALICE, "");
        assertEquals("[\"secret\"]", json("GET", ac + "depotPath?prefix=//depot/s", BRUNO, "").path("data").toString());
        assertEquals("[]", json("GET", ac + "depotPath?prefix=//depot/s", ALICE, "").path("data").toString());
        json("DELETE", ac + "ext", ALICE, "");
        assertEquals("[]", json("GET", ac + "ext?prefix=t", ALICE, "").path("data").toString());
    }

    @Test
    void depotPathSuggestionsOfConcurrentUsersKeepEachOnesProtections() throws Exception {
        // The terms are built first. Both requests then run in parallel on the common pool and
        // meet at BOTH, so each gets its answer while the other is still in flight.
        json("PUT", "/api/v1.5/autocomplete/depotPath", BRUNO, "");
        CompletableFuture<String> bruno = CompletableFuture.supplyAsync(() -> get("/test/depotPath", BRUNO));
        CompletableFuture<String> alice = CompletableFuture.supplyAsync(() -> get("/test/depotPath", ALICE));
        assertEquals("[\"secret\"]", bruno.get(30, TimeUnit.SECONDS));
        assertEquals("[]", alice.get(30, TimeUnit.SECONDS));
    }

    private static String get(String path, String user) {
        try {
            return call("GET", path, user, "").body();
        } catch (Exception e) {
            // supplyAsync takes no checked exceptions, so a failed call is wrapped and surfaces
            // from get as an ExecutionException.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void popularDepotPathsSortManyEqualCounts() throws Exception {
        AutoCompleter completer = AutoCompleteTerms.DEPOT_PATH.getCompleter();
        // The 32 paths f00 to f31 get the counts 1 + i % 3, so the count 3 falls on i = 2, 5, 8,
        // up to 29. Sorted by popularity with size 3, the answer f02, f05, f08 shows that ties at
        // the top count come back in ascending name order.
        for (int i = 0; i < 32; i++) {
            completer.addItem(String.format("//depot/many/f%02d/readme", i), 1 + i % 3);
        }
        JsonNode popular = json("GET", "/api/v1.5/autocomplete/depotPath?prefix=//depot/many/&sort=popular&size=3",
                BRUNO, "").path("data");
        assertEquals("[\"f02\",\"f05\",\"f08\"]", popular.toString());
    }

    @Test
    void rawSearchOfHeadRevisionsWithinProtections() throws Exception {
        String raw = "/api/v1.4/search/raw";
        // head=true keeps only revision 3 of readme.txt, which gives one asset and one content
        // document.
        assertEquals(List.of("asset-//depot/main/docs/readme.txt#3", "content-//depot/main/docs/readme.txt#3"),
                ids("POST", raw + "?head=true", ALICE, "{\"query\":{\"term\":{\"fileName\":\"readme.txt\"}}}"));
        String mango = "{\"query\":{\"multi_match\":{\"query\":\"mango\"}}}";
        assertEquals(1, ids("POST", raw, BRUNO, mango).size());
        assertEquals(0, ids("POST", raw, ALICE, mango).size());
        // Both truncated JSON and an unknown query type must give 400.
        assertBadRequest(call("POST", raw, ALICE, "{\"query\":{\"match\":"));
        assertBadRequest(call("POST", raw, ALICE, "{\"query\":{\"bogus\":{}}}"));
    }

    @Test
    void swarmRawSortsPagesAndCollapsesToTheHeadRevision() throws Exception {
        String swarm = "/api/v1/search/raw";
        // A revision query with headRev set and a collapse on depotFile.keyword returns only the
        // head revision.
        assertEquals(List.of("asset-//depot/main/docs/readme.txt#3"), ids("POST", swarm, BRUNO, "{\"query\":{\"match\":"
                + "{\"fileName\":\"readme.txt\"}},\"queryType\":\"revision\",\"headRev\":true,\"collapse\":{\"field\":"
                + "\"depotFile.keyword\"},\"aggs\":{\"totalCollapsed\":{\"cardinality\":{\"field\":\"depotFile.keyword\"}}},"
                + "\"sort\":[{\"rev\":{\"order\":\"desc\"}}]}"));
        String changes = "{\"query\":{\"term\":{\"type\":\"change\"}},\"sort\":[{\"date\":{\"order\":\"desc\",\"unmapped_type\":\"long\"}}],\"from\":1,\"size\":2}";
        // Changes sort by date, newest first. from 1 skips the first hit and size 2 keeps the next
        // two. BRUNO gets change-4 and change-3, while ALICE, who cannot see change 3, gets
        // change-4 and change-2.
        assertEquals(List.of("change-4", "change-3"), ids("POST", swarm, BRUNO, changes));
        assertEquals(List.of("change-4", "change-2"), ids("POST", swarm, ALICE, changes));
        assertBadRequest(call("POST", swarm, ALICE, "{\"query\":"));
    }

    @Test
    void legacySearchAnswersDetailedAndSimpleFormats() throws Exception {
        // HEAD on the legacy route answers 200. The POST and the GET with query parameters must
        // give the same numFound.
        assertEquals(200, call("HEAD", "/api/search", ALICE, "").statusCode());
        JsonNode detailed = json("POST", "/api/search", ALICE, "{\"query\":\"pineapple\",\"rowCount\":10}");
        assertEquals(2, detailed.path("payload").path("numFound").asInt(), detailed.toString());
        assertEquals(detailed.path("payload").path("numFound"),
                json("GET", "/api/search?query=pineapple&rowCount=10", ALICE, "").path("payload").path("numFound"));
        String simple = "{\"query\":\"mango\",\"rowCount\":10,\"resultFormat\":\"SIMPLE\"}";
        // The SIMPLE format returns payload as an array of entries with depotFile. ALICE's array
        // is empty.
        assertEquals("//depot/secret/plan.txt",
                json("POST", "/api/auth-search", BRUNO, simple).path("payload").path(0).path("depotFile").asText());
        assertEquals("[]", json("POST", "/api/auth-search", ALICE, simple).path("payload").toString());
        String twoPaths = "{\"query\":\"pineapple\",\"rowCount\":10,"
                + "\"paths\":[\"//depot/main/docs/...\",\"//streams/dev/...\"]}";
        // Limiting the search to two path patterns still finds both pineapple hits.
        assertEquals(2, json("POST", "/api/search", ALICE, twoPaths).path("payload").path("numFound").asInt());
    }
}
