// Stand-in for Elasticsearch 8 (and its p4search-filter plugin): only the REST subset P4Search uses.
// Not Elasticsearch's code.
package com.telsalix.elastic.standin;

import static com.telsalix.elastic.standin.ElasticStandIn.M;
import static com.telsalix.elastic.standin.ElasticStandIn.NODE;
import static com.telsalix.elastic.standin.ElasticStandIn.obj;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.elastic.standin.ElasticStandIn.EsError;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory cluster state: indices with their documents, aliases, index templates, ILM policies and tasks.
 * Writes are visible at once.
 */
final class Store {

    private static final Pattern ASSIGN = Pattern.compile("\\s*ctx\\._source\\.([\\w.]+)\\s*=\\s*(.+?)\\s*");

    final boolean plugin;
    final boolean caseInsensitive;
    private final Map<String, Index> indices = new TreeMap<>();
    private final Map<String, ObjectNode> templates = new TreeMap<>();
    private final Map<String, ObjectNode> policies = new TreeMap<>();
    private final Map<String, ObjectNode> tasks = new HashMap<>();

    Store(boolean plugin, boolean caseInsensitive) {
        this.plugin = plugin;
        this.caseInsensitive = caseInsensitive;
    }

    /** A concrete index. {@code cache} holds search statistics and is cleared on every write. */
    static final class Index {
        final String name;
        final ObjectNode mappings;
        final ObjectNode settings;
        final ObjectNode aliases;
        final Map<String, Doc> docs = new LinkedHashMap<>();
        final Map<String, Object> cache = new HashMap<>();
        long seqNo;

        Index(String name, ObjectNode mappings, ObjectNode settings, ObjectNode aliases) {
            this.name = name;
            this.mappings = mappings;
            this.settings = settings;
            this.aliases = aliases;
        }

        Doc put(String id, ObjectNode source, long version) {
            dynamic(mappings.withObjectProperty("properties"), source);
            cache.clear();
            Doc d = new Doc(this, id, source, version, seqNo++);
            docs.put(id, d);
            return d;
        }
    }

    /** A stored document; {@code terms} caches its analysed fields. */
    record Doc(Index idx, String id, ObjectNode source, long version, long seqNo, Map<String, List<String>> terms) {
        Doc(Index idx, String id, ObjectNode source, long version, long seqNo) {
            this(idx, id, source, version, seqNo, new HashMap<>());
        }
    }

    static EsError notFound(String index) {
        return new EsError(404, "index_not_found_exception", "no such index [" + index + "]", index);
    }

    static boolean glob(String pattern, String s) {
        return s.matches("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E");
    }

    /** Resolves a comma list of names, aliases and wildcard patterns to concrete indices. */
    List<Index> resolve(String expr) {
        Set<Index> out = new LinkedHashSet<>();
        for (String p : expr.split(",")) {
            boolean wild = p.contains("*");
            int found = out.size();
            for (Index ix : indices.values()) {
                if (wild ? glob(p, ix.name) : ix.name.equals(p)) {
                    out.add(ix);
                }
                ix.aliases.fieldNames().forEachRemaining(a -> {
                    if (wild ? glob(p, a) : a.equals(p)) {
                        out.add(ix);
                    }
                });
            }
            if (!wild && out.size() == found && !indices.containsKey(p)) {
                throw notFound(p);
            }
        }
        return new ArrayList<>(out);
    }

    /** The index a write to {@code name} goes to: the index itself, or the write index of an alias. */
    private Index writeIndex(String name, boolean create) {
        if (indices.containsKey(name)) {
            return indices.get(name);
        }
        List<Index> members = indices.values().stream().filter(ix -> ix.aliases.has(name)).toList();
        if (members.size() == 1) {
            return members.get(0);
        } else if (!members.isEmpty()) {
            return members.stream().filter(ix -> ix.aliases.path(name).path("is_write_index").asBoolean())
                    .findFirst().orElseThrow(() -> new EsError(400, "illegal_argument_exception",
                            "no write index is defined for alias [" + name + "]", null));
        } else if (!create) {
            throw notFound(name);
        }
        createIndex(name, M.createObjectNode());
        return indices.get(name);
    }

    /* Indices */

    ObjectNode createIndex(String name, ObjectNode body) {
        if (indices.containsKey(name)) {
            throw new EsError(400, "resource_already_exists_exception", "index [" + name + "] already exists", name);
        }
        // The stored template's composed_of list is never applied here: only the highest-priority
        // template's own template block is merged, while Elasticsearch also merges in the named
        // component templates.
        JsonNode tpl = templates.values().stream()
                .filter(t -> items(t.path("index_patterns")).stream().anyMatch(p -> glob(p.asText(), name)))
                .max((a, b) -> Integer.compare(a.path("priority").asInt(), b.path("priority").asInt()))
                .map(t -> t.path("template")).orElse(M.createObjectNode());
        ObjectNode mappings = M.createObjectNode();
        ObjectNode settings = M.createObjectNode();
        ObjectNode aliases = M.createObjectNode();
        for (JsonNode src : List.of(tpl, body)) {
            merge(mappings, expand(src.path("mappings")));
            merge(settings, normalise(src.path("settings")));
            merge(aliases, src.path("aliases"));
        }
        indices.put(name, new Index(name, mappings, settings, aliases));
        return obj("acknowledged", true, "shards_acknowledged", true, "index", name);
    }

    ObjectNode getIndex(String expr) {
        ObjectNode out = M.createObjectNode();
        for (Index ix : resolve(expr)) {
            out.set(ix.name, obj("aliases", ix.aliases, "mappings", ix.mappings, "settings", obj("index", ix.settings)));
        }
        return out;
    }

    ObjectNode getIndexPart(String expr, String part) {
        ObjectNode out = M.createObjectNode();
        for (Index ix : resolve(expr)) {
            out.set(ix.name, part.equals("mapping") ? obj("mappings", ix.mappings) : obj("settings", obj("index", ix.settings)));
        }
        return out;
    }

    ObjectNode deleteIndex(String expr) {
        // An alias in the expression deletes every index it points to here, whereas Elasticsearch
        // refuses to delete indices through an alias name.
        resolve(expr).forEach(ix -> indices.remove(ix.name));
        return obj("acknowledged", true);
    }

    ObjectNode putMapping(String expr, ObjectNode body) {
        for (Index ix : resolve(expr)) {
            // New mappings merge over the old ones, so a field's type can be changed here;
            // Elasticsearch rejects a mapping update that changes an existing field's type.
            merge(ix.mappings, expand(body));
            ix.cache.clear();
        }
        return obj("acknowledged", true);
    }

    ObjectNode putSettings(String expr, ObjectNode body) {
        // Any setting is merged in, static ones included; Elasticsearch rejects changing a static
        // setting such as number_of_shards on an open index.
        resolve(expr).forEach(ix -> merge(ix.settings, normalise(body)));
        return obj("acknowledged", true);
    }

    /** Alias actions: {@code add} of one alias to one index (what P4Search sends). */
    ObjectNode updateAliases(ObjectNode body) {
        // Only add actions are read. A remove or remove_index action, which Elasticsearch accepts,
        // has no add object, so its empty index name fails resolution with a 404.
        for (JsonNode action : body.path("actions")) {
            JsonNode add = action.path("add");
            for (Index ix : resolve(add.path("index").asText())) {
                ix.aliases.set(add.path("alias").asText(), ((ObjectNode) add.deepCopy()).without(List.of("index", "alias")));
            }
        }
        return obj("acknowledged", true);
    }

    /* Templates and ILM policies, stored as sent */

    ObjectNode template(String method, String name, ObjectNode body) {
        if (method.equals("PUT")) {
            if (!body.has("composed_of")) {
                body.set("composed_of", M.createArrayNode());
            }
            templates.put(name, body);
            return obj("acknowledged", true);
        }
        ObjectNode template = found(templates, name, "index template matching [" + name + "] not found");
        if (method.equals("DELETE")) {
            templates.remove(name);
            return obj("acknowledged", true);
        }
        return obj("index_templates", M.createArrayNode().add(obj("name", name, "index_template", template)));
    }

    ObjectNode policy(String method, String name, ObjectNode body) {
        if (method.equals("PUT")) {
            long version = policies.containsKey(name) ? policies.get(name).path("version").asLong() + 1 : 1;
            policies.put(name, obj("version", version, "modified_date", Instant.now().toString(),
                    "policy", body.path("policy")));
            return obj("acknowledged", true);
        }
        ObjectNode policy = found(policies, name, "Lifecycle policy not found: [" + name + "]");
        if (method.equals("DELETE")) {
            policies.remove(name);
            return obj("acknowledged", true);
        }
        return obj(name, policy);
    }

    private static ObjectNode found(Map<String, ObjectNode> map, String name, String missing) {
        if (!map.containsKey(name)) {
            throw new EsError(404, "resource_not_found_exception", missing, null);
        }
        return map.get(name);
    }

    /* _cat */

    ArrayNode catAliases(String pattern) {
        ArrayNode rows = M.createArrayNode();
        for (Index ix : indices.values()) {
            ix.aliases.properties().forEach(a -> {
                if (glob(pattern, a.getKey())) {
                    rows.add(obj("alias", a.getKey(), "index", ix.name,
                            "is_write_index", a.getValue().path("is_write_index").asText("-")));
                }
            });
        }
        return rows;
    }

    ArrayNode catIndices(String expr) {
        ArrayNode rows = M.createArrayNode();
        for (Index ix : resolve(expr)) {
            // The size here is the character count of each document's JSON source, not
            // Elasticsearch's on-disk size, so store.size and dataset.size are always equal.
            String size = size(ix.docs.values().stream().mapToLong(d -> d.source().toString().length()).sum());
            rows.add(obj("index", ix.name, "docs.count", String.valueOf(ix.docs.size()), "store.size", size,
                    "dataset.size", size));
        }
        return rows;
    }

    private static String size(long bytes) {
        String[] units = {"b", "kb", "mb", "gb"};
        double v = bytes;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format("%.1f", v).replace(".0", "") + units[u];
    }

    /* Documents */

    private static ObjectNode written(Doc d, String result) {
        // Shard counts and primary term are fixed at one copy and term 1, while Elasticsearch
        // reports the real shard copies and term.
        return obj("_index", d.idx().name, "_id", d.id(), "_version", d.version(), "result", result,
                "_shards", obj("total", 1, "successful", 1, "failed", 0), "_seq_no", d.seqNo(), "_primary_term", 1);
    }

    ObjectNode index(String target, String id, ObjectNode source) {
        Index ix = writeIndex(target, true);
        Doc old = ix.docs.get(id);
        return written(ix.put(id, source, old == null ? 1 : old.version() + 1), old == null ? "created" : "updated");
    }

    ObjectNode update(String target, String id, ObjectNode body) {
        Index ix = writeIndex(target, false);
        Doc old = ix.docs.get(id);
        if (old == null) {
            throw new EsError(404, "document_missing_exception", "[" + id + "]: document missing", ix.name);
        }
        ObjectNode source = old.source().deepCopy();
        // Only the partial doc is applied; the script, upsert and doc_as_upsert options of
        // Elasticsearch's update are not read.
        merge(source, body.get("doc"));
        return source.equals(old.source()) ? written(old, "noop") : written(ix.put(id, source, old.version() + 1), "updated");
    }

    /** Bulk {@code index} and {@code update} operations (what P4Search sends), each naming its _index. */
    ObjectNode bulk(String ndjson) throws IOException {
        ArrayNode items = M.createArrayNode();
        boolean errors = false;
        Iterator<String> lines = ndjson.lines().filter(l -> !l.isBlank()).iterator();
        while (lines.hasNext()) {
            JsonNode action = M.readTree(lines.next());
            String op = action.fieldNames().next();
            JsonNode meta = action.get(op);
            String target = meta.path("_index").asText(null);
            String id = meta.path("_id").asText(null);
            // Create and delete operations, which Elasticsearch supports, fail the whole request
            // with a 400 here. So does a line without its own _index and _id, which Elasticsearch
            // could take from the URL or generate.
            if (!List.of("index", "update").contains(op) || target == null || id == null || !lines.hasNext()) {
                throw new EsError(400, "illegal_argument_exception", "Malformed action/metadata line [" + action + "]", null);
            }
            ObjectNode source = (ObjectNode) M.readTree(lines.next());
            ObjectNode item;
            try {
                item = op.equals("update") ? update(target, id, source) : index(target, id, source);
                item.put("status", item.get("result").asText().equals("created") ? 201 : 200);
            } catch (EsError e) {
                errors = true;
                item = obj("_index", e.index == null ? target : e.index, "_id", id, "status", e.status, "error", e.cause());
            }
            items.add(obj(op, item));
        }
        return obj("took", 1, "errors", errors, "items", items);
    }

    ObjectNode byQuery(String expr, ObjectNode body, boolean update, boolean async) {
        Search.Q query = new Search(this).compile(body.path("query"));
        Consumer<ObjectNode> script = update ? painless(body.path("script")) : s -> { };
        long n = 0;
        for (Index ix : resolve(expr)) {
            for (Doc d : new ArrayList<>(ix.docs.values())) {
                if (!Double.isNaN(query.score(d))) {
                    n++;
                    if (update) {
                        ObjectNode source = d.source().deepCopy();
                        script.accept(source);
                        ix.put(d.id(), source, d.version() + 1);
                    } else {
                        ix.docs.remove(d.id());
                        ix.cache.clear();
                    }
                }
            }
        }
        ObjectNode result = obj("took", 1, "timed_out", false, "total", n, update ? "updated" : "deleted", n,
                "failures", M.createArrayNode());
        if (!async) {
            return result;
        }
        // The work is already finished before the task is stored, so an async task is complete at
        // once; Elasticsearch runs it in the background.
        String id = NODE + ":" + (tasks.size() + 1);
        tasks.put(id, obj("completed", true, "task", obj("node", NODE, "id", tasks.size() + 1, "type", "transport",
                "action", "indices:data/write/" + (update ? "update" : "delete") + "/byquery",
                "start_time_in_millis", System.currentTimeMillis(), "running_time_in_nanos", 0,
                "cancellable", true, "headers", M.createObjectNode()), "response", result));
        return obj("task", id);
    }

    /** Painless subset: {@code ctx._source.<field> = <JSON literal>}, statements separated by ';'. */
    private static Consumer<ObjectNode> painless(JsonNode script) {
        // Scripts here are limited to assigning a JSON literal to a source field. Any other
        // statement or script lang fails with a 400 instead of running as it would in
        // Elasticsearch.
        Consumer<ObjectNode> all = s -> { };
        String lang = script.path("lang").asText("painless");
        for (String stmt : script.path("source").asText().split(";")) {
            Matcher m = ASSIGN.matcher(stmt);
            if (stmt.isBlank()) {
                continue;
            } else if (!lang.equals("painless") || !m.matches()) {
                throw new EsError(400, "illegal_argument_exception", "unsupported script [" + stmt.trim()
                        + "]: the stand-in runs only ctx._source.<field> = <JSON literal>", null);
            }
            JsonNode value;
            try {
                value = M.readTree(m.group(2));
            } catch (IOException e) {
                throw new EsError(400, "illegal_argument_exception", "unsupported script value [" + m.group(2) + "]", null);
            }
            String[] path = m.group(1).split("\\.");
            all = all.andThen(s -> {
                ObjectNode o = s;
                for (int i = 0; i < path.length - 1; i++) {
                    o = o.withObjectProperty(path[i]);
                }
                o.set(path[path.length - 1], value);
            });
        }
        return all;
    }

    ObjectNode task(String id) {
        if (!tasks.containsKey(id)) {
            throw new EsError(404, "resource_not_found_exception",
                    "task [" + id + "] isn't running and hasn't stored its results", null);
        }
        return tasks.get(id);
    }

    /* Mapping and settings helpers */

    /** The elements of an array, or the single value. */
    static List<JsonNode> items(JsonNode n) {
        List<JsonNode> out = new ArrayList<>();
        (n.isArray() ? n : n.isMissingNode() || n.isNull() ? M.createArrayNode() : List.of(n)).forEach(out::add);
        return out;
    }

    /** Deep merge: objects merge recursively, anything else replaces. */
    static void merge(ObjectNode into, JsonNode from) {
        from.properties().forEach(e -> {
            JsonNode old = into.get(e.getKey());
            if (old instanceof ObjectNode o && e.getValue().isObject()) {
                merge(o, e.getValue());
            } else {
                into.set(e.getKey(), e.getValue().deepCopy());
            }
        });
    }

    /** A mapping with dotted property names expanded into objects, as Elasticsearch stores it. */
    static ObjectNode expand(JsonNode mapping) {
        ObjectNode out = mapping.isObject() ? ((ObjectNode) mapping).deepCopy() : M.createObjectNode();
        if (out.has("properties")) {
            ObjectNode props = M.createObjectNode();
            out.get("properties").properties().forEach(e -> {
                int dot = e.getKey().indexOf('.');
                JsonNode def = dot < 0 ? e.getValue()
                        : obj("properties", obj(e.getKey().substring(dot + 1), e.getValue()));
                merge(props.withObjectProperty(dot < 0 ? e.getKey() : e.getKey().substring(0, dot)), expand(def));
            });
            out.set("properties", props);
        }
        return out;
    }

    /** Index settings without the "index" wrapper. */
    private static ObjectNode normalise(JsonNode settings) {
        ObjectNode out = settings.isObject() ? ((ObjectNode) settings).deepCopy() : M.createObjectNode();
        JsonNode inner = out.remove("index");
        if (inner != null) {
            merge(out, inner);
        }
        return out;
    }

    /** Elasticsearch dynamic mapping for fields the mapping does not know yet. */
    static void dynamic(ObjectNode props, JsonNode source) {
        source.properties().forEach(e -> {
            for (JsonNode v : e.getValue().isArray() ? e.getValue() : List.of(e.getValue())) {
                JsonNode def = props.get(e.getKey());
                if (def == null) {
                    // Every string maps to text with a keyword subfield; Elasticsearch's default
                    // date detection would map date-like strings to date.
                    def = v.isObject() ? obj("properties", M.createObjectNode())
                            : v.isTextual() ? obj("type", "text", "fields",
                                    obj("keyword", obj("type", "keyword", "ignore_above", 256)))
                            : v.isIntegralNumber() ? obj("type", "long") : v.isNumber() ? obj("type", "float")
                            : v.isBoolean() ? obj("type", "boolean") : null;
                    if (def == null) {
                        continue;
                    }
                    props.set(e.getKey(), def);
                }
                if (v.isObject() && def.path("type").asText("object").equals("object")) {
                    dynamic(((ObjectNode) def).withObjectProperty("properties"), v);
                }
            }
        });
    }
}
