/*
 * Exercises the Elasticsearch layer against a local HTTP server from ElasticStandIn. setUp writes
 * service and tenant properties, points the config system property at them, resets
 * SystemConfigurations, creates the index for tenant estest and bulk indexes three assets through
 * the alias. The tests then share that one index: DSL searches and the permission filter run over
 * the three documents, autocomplete over their detected tags, and the client checks over the
 * per-tenant ElasticRestClient. Order matters in setUp, since the client refresh and index
 * creation read the configuration written just before them.
 */
package com.telsalix.search.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import com.sun.net.httpserver.HttpServer;
import com.telsalix.elastic.standin.ElasticStandIn;
import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.controller.DslSearchController;
import com.telsalix.search.dsl.autofill.AutoCompleteTerms;
import com.telsalix.search.dsl.autofill.AutoCompleter;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.service.TagModel;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch.core.SearchRequest;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Index creation as ElasticService runs it, bulk indexing through the alias, DSL search, autocomplete paging
 * and the permission filter, all against the Elasticsearch stand-in.
 */
class ElasticIndexTest {

    @TempDir
    static Path dir;
    private static HttpServer es;
    /**
     * Result of the first IndexHelper.create, kept so a test can check it was true.
     */
    private static boolean created;
    private static final Tenant TENANT = new Tenant("estest");

    /** A protections line as `p4 protects` gives it, with read access. */
    private static final class Protect extends MapEntry implements IProtectionEntry {
        Protect(int order, String line) {
            super(order, line);
        }

        @Override
        public String getMode() {
            // The mode is fixed to read whatever the line says.
            return "read";
        }
    }

    private static PartialAssetModel asset(String path, String... tags) throws Exception {
        // Both revision numbers are 1 and the action is ADD; ids found by the searches end in #1.
        PartialAssetModel model = new PartialAssetModel(TENANT, new FileSpec(path, 1, 1, FileAction.ADD, "text"));
        // Each tag gets confidence 0.9; the list is copied into an ArrayList because Stream.toList
        // returns an unmodifiable list.
        model.setDetected(new ArrayList<>(Stream.of(tags).map(t -> new TagModel(t, 0.9f)).toList()));
        return model;
    }

    @BeforeAll
    static void setUp() throws Exception {
        es = ElasticStandIn.start(0);
        // The server started on port 0, so its actual port is read back for the hosts entry.
        Files.writeString(dir.resolve("service.properties"), "com.telsalix.p4search.elastic.hosts=http://127.0.0.1:"
                + es.getAddress().getPort() + "\ncom.telsalix.p4search.elastic.insecure=true\n");
        // Index name eix gives the policy policy-eix and the first index index-eix-000001 checked
        // below.
        Files.writeString(dir.resolve("t.config.properties"), "com.telsalix.p4search.service.tenant-id=estest\n"
                + "com.telsalix.p4search.index.name=eix\ncom.telsalix.p4search.index.bulksize=2\n");
        // A second tenant, other, so the client test can ask for a different client.
        Files.writeString(dir.resolve("o.config.properties"), "com.telsalix.p4search.service.tenant-id=other\n");
        System.setProperty("com.telsalix.search.config", dir.resolve("service.properties").toString());
        System.setProperty("com.telsalix.search.test", "MOCKED");
        // Reset before the refresh below so the client and index creation read the files just
        // written.
        SystemConfigurations._reset();
        ElasticRestClient.refresh(TENANT);
        created = IndexHelper.create(TENANT); // as ElasticService.waitFor
        // 1100 tags tag0000 to tag1099, together with cat and dog, give 1102 distinct detected
        // values, enough that autocomplete has to page.
        String[] many = IntStream.range(0, 1100).mapToObj(i -> String.format("tag%04d", i)).toArray(String[]::new);
        // a.txt is tagged cat, b.png carries the 1100 tags, and s.txt under secret has cat and
        // dog.
        List<IDataModel> models = List.of(asset("//depot/main/a.txt", "cat"), asset("//depot/main/b.png", many),
                asset("//depot/secret/s.txt", "cat", "dog"));
        // PerforceAlias's index, without PerforceAlias's JMS queues (static, bound to one journal directory)
        new DefaultIndex(PerforceAlias.ALIAS_PREFIX + "eix") { }.safeBulkIndex(TENANT, models);
    }

    @AfterAll
    static void tearDown() {
        es.stop(0);
    }

    // the query as DslSearchController.dsl sends it, with the permission filter if given
    private static List<String> dsl(String query, ElasticPermissionFilter filter) throws Exception {
        // Only the bool builder is taken so the permission filter can add to it before it is
        // built.
        BoolQuery.Builder bool = DslSearchController.buildQueryListener(query).getQueryBuilder();
        if (filter != null) {
            filter.filterPermissions(TENANT, bool);
        }
        // The content field is left out of the source and at most 10 hits are returned.
        SearchRequest.Builder request = new SearchRequest.Builder().query(bool.build()._toQuery())
                .source(s -> s.filter(f -> f.excludes("content"))).from(0).size(10);
        // Each hit becomes "index id" and the list is sorted, so order doesn't depend on scoring.
        return new ElasticSearch(TENANT).search(request).hits().hits().stream()
                .map(h -> h.index() + " " + h.id()).sorted().toList();
    }

    @Test
    void createsPolicyTemplateFirstIndexAndAlias() throws Exception {
        assertTrue(created);
        // Once the index exists, a second create returns false.
        assertFalse(IndexHelper.create(TENANT));
        Map<String, String> kinds = IndexHelper.scanTree(IndexHelper.getTemplateSummary(TENANT).mappings());
        assertEquals("geo_point", kinds.get("gps.location"));
        assertEquals("unspecified", kinds.get("version: max"));
        assertEquals("policy-eix", IndexHelper.getTemplateSummary(TENANT).settings().lifecycle().name());
        assertNotNull(ElasticRestClient.getEsClient(TENANT).ilm().getLifecycle(l -> l.name("policy-eix"))
                .get("policy-eix"));
    }

    @Test
    void clientIsPerTenantAndClosedAfterANodeFailure() throws Exception {
        ElasticRestClient client = ElasticRestClient.getInstance(TENANT);
        RestClient low = ElasticRestClient.getLowLevelClient(TENANT);
        // Binding and then closing a socket leaves a port with nothing listening.
        try (ServerSocket gone = new ServerSocket(0)) {
            low.setNodes(List.of(new Node(new HttpHost("127.0.0.1", gone.getLocalPort()))));
        }
        // The only node refuses, so the request fails with IOException.
        assertThrows(IOException.class, () -> low.performRequest(new Request("GET", "/")));
        // After the failure getInstance gives a client whose old low-level client is no longer
        // running; repeated calls for one tenant return the same object, another tenant a
        // different one.
        client = ElasticRestClient.getInstance(TENANT);
        assertFalse(low.isRunning());
        assertSame(client, ElasticRestClient.getInstance(TENANT));
        assertNotSame(client, ElasticRestClient.getInstance(new Tenant("other")));
    }

    @Test
    void healthReportIndicatorsAreRead() {
        ElasticHealthModel health = new Gson().fromJson("{\"status\":\"green\",\"cluster_name\":\"c\",\"indicators\":"
                + "{\"shards_availability\":{\"symptom\":\"all shards available\"},\"disk\":{\"symptom\":\"ok\"}}}",
                ElasticHealthModel.class);
        assertEquals("all shards available", health.getIndicators().getShardsAvailability().symptom());
        assertEquals("ok", health.getIndicators().getDisk().symptom());
    }

    @Test
    void bulkIndexedModelsAreFoundByDsl() throws Exception {
        // Only a.txt is both under //depot/main and tagged cat.
        assertEquals(List.of("index-eix-000001 asset-//depot/main/a.txt#1"),
                dsl("+depotPath://depot/main/* detected:cat", null));
        // ext matching ignores case, so PNG finds b.png; the two txt files and the png make 3.
        assertEquals(3, dsl("ext:txt ext:PNG", null).size());
    }

    @Test
    void autocompletePagesThroughAllBuckets() throws Exception {
        AutoCompleter detected = AutoCompleteTerms.DETECTED.getCompleter();
        // 1100 generated tags plus cat and dog.
        assertEquals(1102, detected.populate(TENANT));
        // The upper-case prefix still matches tag1099.
        assertEquals(List.of("tag1099"), detected.getSuggested("TAG1099", 5)); // from the second page
        // cat is on two documents, more than any other tag, so it alone is returned with a limit
        // of 1.
        assertEquals(List.of("cat"), detected.getPopular("", 1));
    }

    @Test
    void permissionFilterKeepsExcludedPathOut() throws Exception {
        // Order 0 grants all of //depot and order 1 removes //depot/secret, so s.txt drops out and
        // a.txt is the only cat match left.
        ElasticPermissionFilter filter = new ElasticPermissionFilter(
                List.of(new Protect(0, "//depot/..."), new Protect(1, "-//depot/secret/...")));
        assertEquals(List.of("index-eix-000001 asset-//depot/main/a.txt#1"), dsl("detected:cat", filter));
    }
}
