// Tests of the Elasticsearch stand-in (and its p4search-filter plugin stand-in). Not Elasticsearch's code.
package com.telsalix.elastic.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Stand-in rules the project's own tests do not reach. */
class ElasticStandInTest {

    private HttpServer server;

    private JsonNode call(String method, String path, String body) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("Elasticsearch", r.headers().firstValue("X-Elastic-Product").orElse(null));
        return ElasticStandIn.M.readTree(r.body());
    }

    @Test
    void permissionsLastMatchingEntryDecides() {
        P4Filter filter = new P4Filter("&//depot/*/y/%%1.c,//depot/main/...,-//depot/main/sub/...,", false);
        assertFalse(filter.allows("//depot/main/sub/a.txt"));
        assertTrue(filter.allows("//depot/main/sub.txt"));
        assertTrue(filter.allows("//depot/other/y/z.c"));
        assertFalse(filter.allows("//depot/other/q/y/z.c"));
        assertFalse(filter.allows(""));
        assertFalse(filter.allows("//DEPOT/main/a"));
        assertTrue(new P4Filter("//depot/...,", true).allows("//DEPOT/main/a"));
    }

    @Test
    void mappingSortingAndErrors() throws Exception {
        server = ElasticStandIn.start(0, "--no-plugin");
        try {
            call("PUT", "/_index_template/t", "{\"index_patterns\":[\"idx-*\"],\"template\":{\"mappings\":"
                    + "{\"properties\":{\"gps.location\":{\"type\":\"geo_point\"},\"rev\":{\"type\":\"long\"}}}}}");
            call("PUT", "/idx-1/_doc/a%231", "{\"rev\":2,\"depotFile\":\"//depot/A b.txt\"}");
            call("PUT", "/idx-1/_doc/b", "{\"depotFile\":\"//depot/c\"}");
            JsonNode mapping = call("GET", "/idx-1/_mapping", "").path("idx-1").path("mappings").path("properties");
            assertEquals("geo_point", mapping.path("gps").path("properties").path("location").path("type").asText());
            assertEquals("keyword", mapping.path("depotFile").path("fields").path("keyword").path("type").asText());

            JsonNode hits = call("POST", "/idx-*/_search", "{\"sort\":[{\"rev\":{\"order\":\"desc\"}}],"
                    + "\"query\":{\"match\":{\"depotFile\":\"DEPOT\"}}}").path("hits");
            assertEquals("a#1", hits.path("hits").path(0).path("_id").asText());
            assertEquals(Long.MIN_VALUE, hits.path("hits").path(1).path("sort").path(0).asLong());
            assertTrue(hits.path("max_score").isNull());

            JsonNode error = call("POST", "/idx-1/_search", "{\"query\":{\"exists\":{\"field\":\"rev\"}}}");
            assertEquals(400, error.path("status").asInt());
            assertEquals("parsing_exception", error.path("error").path("root_cause").path(0).path("type").asText());
            assertEquals(0, call("GET", "/_cat/plugins?format=JSON", "").size());
            assertEquals("script_lang not supported [p4]", call("POST", "/idx-1/_search", "{\"query\":{\"script\":"
                    + "{\"script\":{\"source\":\"p4search-filter\",\"lang\":\"p4\"}}}}").path("error").path("reason").asText());
        } finally {
            server.stop(0);
        }
    }
}
