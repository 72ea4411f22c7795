// Stand-in for Elasticsearch 8 (and its p4search-filter plugin): only the REST subset P4Search uses.
// Not Elasticsearch's code.
package com.telsalix.elastic.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP server standing in for a one-node Elasticsearch 8 cluster with the p4search-filter plugin, in memory.
 * Usage: {@code ElasticStandIn <port> [--no-plugin] [--plugin-version=V] [--case-insensitive]}; binds 127.0.0.1.
 */
public final class ElasticStandIn {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticStandIn.class);
    static final ObjectMapper M = new ObjectMapper();
    static final String NODE = "standin";
    static final String VERSION = "8.19.25";

    private final Store store;
    private final String pluginVersion;

    private ElasticStandIn(Store store, String pluginVersion) {
        this.store = store;
        this.pluginVersion = pluginVersion;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        LOGGER.info("Elasticsearch stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 picks a free one). Options: --no-plugin leaves p4search-filter out,
     * --plugin-version=V sets its version (default 2025.1), --case-insensitive makes its path matching ignore case.
     */
    public static HttpServer start(int port, String... options) throws IOException {
        List<String> opts = Arrays.asList(options);
        String version = opts.stream().filter(o -> o.startsWith("--plugin-version="))
                .map(o -> o.substring(17)).findFirst().orElse("2025.1");
        ElasticStandIn standIn = new ElasticStandIn(
                new Store(!opts.contains("--no-plugin"), opts.contains("--case-insensitive")), version);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "elastic-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        int status = 200;
        JsonNode body;
        try {
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    path.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            Map<String, String> params = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                String[] p = kv.split("=", 2);
                params.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                        p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every request runs while holding the store's lock, so this stub serves requests one
            // at a time, whereas Elasticsearch handles requests concurrently.
            synchronized (store) {
                body = route(method.equals("HEAD") ? "GET" : method, path, params, in);
            }
            if (body.has("result") && body.get("result").asText().equals("created")) {
                status = 201;
            }
        } catch (EsError e) {
            status = e.status;
            body = e.toJson();
        } catch (IOException e) {
            status = 400;
            body = new EsError(400, "x_content_parse_exception", e.getMessage(), null).toJson();
        } catch (RuntimeException e) {
            LOGGER.error("Stand-in failure on " + ex.getRequestURI(), e);
            status = 500;
            body = new EsError(500, "exception", String.valueOf(e), null).toJson();
        }
        LOGGER.debug(method + " " + ex.getRequestURI() + " -> " + status);
        byte[] out = M.writeValueAsBytes(body);
        ex.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        ex.getResponseHeaders().add("Content-Type", "application/vnd.elasticsearch+json;compatible-with=8");
        boolean head = method.equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : out.length);
        if (!head) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private JsonNode route(String method, List<String> path, Map<String, String> params, String in)
            throws IOException {
        String p0 = path.isEmpty() ? "" : path.get(0);
        String p1 = path.size() > 1 ? path.get(1) : null;
        String p2 = path.size() > 2 ? path.get(2) : null;
        ObjectNode json = in.isBlank() || p0.equals("_bulk") ? M.createObjectNode() : (ObjectNode) M.readTree(in);
        switch (method + " " + p0) {
            case "GET ":
                return obj("name", NODE, "cluster_name", "p4search-standin", "cluster_uuid", "standin-cluster-uuid",
                        "version", obj("number", VERSION, "build_flavor", "default", "build_type", "tar",
                                "build_hash", "standin", "build_date", "2025-01-01T00:00:00.000Z",
                                "build_snapshot", false, "lucene_version", "9.12.3",
                                "minimum_wire_compatibility_version", "7.17.0",
                                "minimum_index_compatibility_version", "7.0.0"),
                        "tagline", "You Know, for Search");
            case "GET _cluster":
                // Any GET under _cluster, such as _cluster/health or _cluster/settings, gets this
                // same fixed green answer in this stub. Elasticsearch answers each _cluster
                // endpoint separately and reports the cluster's actual health.
                return obj("cluster_name", "p4search-standin", "status", "green");
            case "GET _cat":
                if ("plugins".equals(p1)) {
                    // The plugin list always comes back as JSON in this stub. Elasticsearch's _cat
                    // endpoints answer in plain text unless JSON is requested, for example with
                    // format=json.
                    ArrayNode rows = M.createArrayNode();
                    if (store.plugin) {
                        rows.add(obj("name", NODE, "component", "p4search-filter", "version", pluginVersion,
                                "description", "Perforce permission filter (stand-in)"));
                    }
                    return rows;
                }
                return "aliases".equals(p1) ? store.catAliases(p2) : store.catIndices(p2);
            case "POST _aliases":
                return store.updateAliases(json);
            case "GET _index_template", "PUT _index_template", "DELETE _index_template":
                return store.template(method, p1, json);
            case "GET _ilm", "PUT _ilm", "DELETE _ilm":
                return store.policy(method, p2, json);
            case "POST _bulk":
                return store.bulk(in);
            case "GET _tasks":
                return store.task(p1);
            default:
                break;
        }
        switch (method + " " + (p1 == null ? "" : p1)) {
            case "PUT ":
                return store.createIndex(p0, json);
            case "GET ":
                return store.getIndex(p0);
            case "DELETE ":
                return store.deleteIndex(p0);
            case "GET _mapping", "GET _settings":
                return store.getIndexPart(p0, p1.substring(1));
            case "PUT _mapping":
                return store.putMapping(p0, json);
            case "PUT _settings":
                return store.putSettings(p0, json);
            case "PUT _doc":
                return store.index(p0, p2, json);
            case "POST _update":
                return store.update(p0, p2, json);
            case "POST _search":
                return new Search(store).search(p0, json);
            case "POST _delete_by_query", "POST _update_by_query":
                return store.byQuery(p0, json, p1.equals("_update_by_query"),
                        "false".equals(params.get("wait_for_completion")));
            default:
                throw new EsError(400, "illegal_argument_exception",
                        "no handler found for uri [/" + String.join("/", path) + "] and method [" + method + "]", null);
        }
    }

    /** Builds a JSON object from alternating keys and values. */
    static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1] instanceof JsonNode n ? n : M.valueToTree(kv[i + 1]));
        }
        return o;
    }

    /** An Elasticsearch error, answered in its JSON shape. */
    static final class EsError extends RuntimeException {
        final int status;
        final String type;
        final String index;

        EsError(int status, String type, String reason, String index) {
            super(reason);
            this.status = status;
            this.type = type;
            this.index = index;
        }

        ObjectNode cause() {
            ObjectNode c = obj("type", type, "reason", getMessage());
            if (index != null) {
                c.put("index", index);
            }
            return c;
        }

        ObjectNode toJson() {
            ObjectNode e = cause();
            e.set("root_cause", M.createArrayNode().add(cause()));
            return obj("error", e, "status", status);
        }
    }
}
