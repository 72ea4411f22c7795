// Stand-in for Elasticsearch 8 (and its p4search-filter plugin): only the REST subset P4Search uses.
// Not Elasticsearch's code.
package com.telsalix.elastic.standin;

import static com.telsalix.elastic.standin.ElasticStandIn.M;
import static com.telsalix.elastic.standin.ElasticStandIn.obj;
import static com.telsalix.elastic.standin.Store.glob;
import static com.telsalix.elastic.standin.Store.items;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.telsalix.elastic.standin.ElasticStandIn.EsError;
import com.telsalix.elastic.standin.Store.Doc;
import com.telsalix.elastic.standin.Store.Index;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Query DSL evaluation straight over the stored JSON documents (Lucene only tokenises), BM25 scoring over each
 * index's own statistics, and the search response: sort, paging, _source filtering, collapse, totals and
 * composite / sum / max / cardinality aggregations.
 */
final class Search {

    /**
     * Elasticsearch also takes body keys this set lacks, such as "aggs", "search_after",
     * "highlight" and "post_filter". Here they are rejected with a parsing_exception.
     */
    private static final Set<String> BODY = Set.of("query", "from", "size", "sort", "_source", "collapse",
            "track_total_hits", "terminate_after", "aggregations");
    /** Field types of the project's mapping and of dynamic mapping; dates are epoch milliseconds. */
    private static final Set<String> NUMERIC = Set.of("long", "double", "float", "date");
    private static final Set<String> KEYWORD = Set.of("keyword", "flattened", "boolean");

    private final Store store;

    Search(Store store) {
        this.store = store;
    }

    /** A compiled query: the document's score, or NaN when it does not match. */
    interface Q {
        double score(Doc d);
    }

    private interface FieldQ {
        double score(Doc d, Field f);
    }

    /** A searchable field: its mapping, the source path its values come from, its type. */
    record Field(String name, String src, String type, JsonNode def) {
        boolean text() {
            return type.equals("text");
        }

        String analyzer() {
            return def.path("analyzer").asText("standard");
        }

        boolean num() {
            return NUMERIC.contains(type);
        }
    }

    private record Hit(Doc doc, double score, List<Object> sort) {
    }

    private record SortKey(String field, boolean desc, boolean missingFirst, String unmappedType) {
    }

    static EsError parsing(String reason) {
        return new EsError(400, "parsing_exception", reason, null);
    }

    /* Fields and values */

    static Field field(Index ix, String name) {
        if (name.equals("_id")) {
            return new Field(name, null, "keyword", M.createObjectNode());
        }
        String[] parts = name.split("\\.");
        JsonNode props = ix.mappings.path("properties");
        for (int i = 0; i < parts.length; i++) {
            JsonNode def = props.path(parts[i]);
            String src = String.join(".", List.of(parts).subList(0, i + 1));
            String type = def.path("type").asText("object");
            if (def.isMissingNode()) {
                return null;
            } else if (i == parts.length - 1) {
                return new Field(name, src, type, def);
            } else if (type.equals("flattened")) {
                return new Field(name, name, "keyword", def);
            } else if (i == parts.length - 2 && def.path("fields").has(parts[i + 1])) {
                JsonNode sub = def.path("fields").get(parts[i + 1]);
                return new Field(name, src, sub.path("type").asText(), sub);
            }
            props = def.path("properties");
        }
        return null;
    }

    private static void walk(JsonNode n, String[] path, int i, List<JsonNode> out) {
        if (n == null || n.isNull() || n.isMissingNode()) {
            return;
        } else if (n.isArray() || i == path.length && n.isObject()) {
            n.forEach(e -> walk(e, path, i, out));
        } else if (i < path.length) {
            walk(n.get(path[i]), path, i + 1, out);
        } else {
            out.add(n);
        }
    }

    /** Indexed terms of a text or keyword-like field (null between array values). */
    private static List<String> terms(Doc d, Field f) {
        return d.terms().computeIfAbsent(f.name(), k -> {
            List<JsonNode> raw = new ArrayList<>();
            if (f.src() == null) {
                raw.add(TextNode.valueOf(d.id()));
            } else {
                walk(d.source(), f.src().split("\\."), 0, raw);
            }
            List<String> out = new ArrayList<>();
            for (JsonNode v : raw) {
                if (f.text()) {
                    if (!out.isEmpty()) {
                        out.add(null);
                    }
                    out.addAll(analyze(d.idx(), f.analyzer(), v.asText()));
                } else if ((KEYWORD.contains(f.type()) || f.num())
                        && v.asText().length() <= f.def().path("ignore_above").asInt(Integer.MAX_VALUE)) {
                    out.add(v.asText());
                }
            }
            return out;
        });
    }

    /** Values for comparisons: numbers (dates as epoch millis) as Double, anything else as its terms. */
    private static List<Object> values(Doc d, Field f) {
        List<Object> out = new ArrayList<>();
        for (String t : terms(d, f)) {
            if (t != null) {
                out.add(f.num() ? (Object) number(f, t) : t);
            }
        }
        return out;
    }

    private static Object coerce(Field f, JsonNode v) {
        String s = v.asText();
        if (f.num()) {
            return number(f, s);
        } else if (f.type().equals("boolean") && !s.equals("true") && !s.equals("false")) {
            throw new EsError(400, "query_shard_exception",
                    "failed to create query: Can't parse boolean value [" + s + "], expected [true] or [false]", null);
        }
        return s;
    }

    private static double number(Field f, String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new EsError(400, "query_shard_exception",
                    "failed to create query: failed to parse [" + s + "] for field [" + f.name() + "]", null);
        }
    }

    private static int compare(Object a, Object b) {
        return a instanceof Double x && b instanceof Double y ? Double.compare(x, y) : a.toString().compareTo(b.toString());
    }

    /** Orders lists of values key by key: descending or ascending, a null (missing) value last unless asked first. */
    private static int compare(List<Object> a, List<Object> b, List<SortKey> keys) {
        for (int i = 0; i < keys.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            int c = x == null || y == null ? (x == y ? 0 : (x == null) == keys.get(i).missingFirst() ? -1 : 1)
                    : (keys.get(i).desc() ? -1 : 1) * compare(x, y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static JsonNode json(Object v) {
        return v instanceof Double x && x == Math.rint(x) && !Double.isInfinite(x) ? M.valueToTree(x.longValue())
                : M.valueToTree(v);
    }

    /* Analysis: standard (Lucene's StandardTokenizer, lowercased), or a custom analyser of the index settings with a
       path_hierarchy tokenizer (depotFile.tree in settings.json) */

    static List<String> analyze(Index ix, String analyzer, String text) {
        JsonNode analysis = ix.settings.path("analysis");
        JsonNode a = analysis.path("analyzer").path(analyzer);
        // Only a custom analyser's tokenizer is read here; its token filters are ignored, and
        // lowercasing applies only to an analyser named "standard". Elasticsearch runs every
        // filter the analyser configures.
        String tokenizer = a.isMissingNode() ? analyzer : a.path("tokenizer").asText();
        JsonNode tdef = analysis.path("tokenizer").path(tokenizer);
        List<String> out = new ArrayList<>();
        switch (tdef.path("type").asText(tokenizer)) {
            case "standard" -> {
                try (StandardTokenizer t = new StandardTokenizer()) {
                    t.setReader(new StringReader(text));
                    CharTermAttribute term = t.addAttribute(CharTermAttribute.class);
                    t.reset();
                    while (t.incrementToken()) {
                        out.add(term.toString());
                    }
                    t.end();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            case "path_hierarchy" -> {
                // Only the delimiter option is read here. Elasticsearch's path_hierarchy tokenizer
                // also honours replacement, skip and reverse.
                char delimiter = tdef.path("delimiter").asText("/").charAt(0);
                for (int i = 1; i < text.length(); i++) {
                    if (text.charAt(i) == delimiter) {
                        out.add(text.substring(0, i));
                    }
                }
                out.add(text);
            }
            // Built-in Elasticsearch analysers such as whitespace, simple or keyword are refused
            // here, though Elasticsearch would apply them.
            default -> throw new EsError(400, "illegal_argument_exception",
                    "analyzer [" + analyzer + "] is not supported by the stand-in", ix.name);
        }
        out.removeIf(String::isEmpty);
        if (analyzer.equals("standard")) {
            out.replaceAll(s -> s.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** BM25 (k1 1.2, b 0.75) of a term occurring tf times in the document's field. */
    private static double bm25(Doc d, Field f, String term) {
        Index ix = d.idx();
        double[] stats = (double[]) ix.cache.computeIfAbsent("stats|" + f.name(), k -> {
            double docs = 0;
            double length = 0;
            for (Doc o : ix.docs.values()) {
                long l = terms(o, f).stream().filter(Objects::nonNull).count();
                docs += l > 0 ? 1 : 0;
                length += l;
            }
            return new double[] {docs, length / Math.max(docs, 1)};
        });
        long df = (Long) ix.cache.computeIfAbsent("df|" + f.name() + "|" + term,
                k -> ix.docs.values().stream().filter(o -> terms(o, f).contains(term)).count());
        List<String> terms = terms(d, f);
        double tf = Collections.frequency(terms, term);
        double length = terms.stream().filter(Objects::nonNull).count();
        double idf = Math.log(1 + (stats[0] - df + 0.5) / (df + 0.5));
        // Lucene's BM25 leaves out the (k1 + 1) = 2.2 factor of the numerator and stores field
        // lengths in a lossy one-byte form. Here scores are 2.2 times larger and use exact
        // lengths, so _score and max_score values differ from Elasticsearch's.
        return idf * tf * 2.2 / (tf + 1.2 * (0.25 + 0.75 * length / stats[1]));
    }

    /* Queries */

    Q compile(JsonNode q) {
        if (q.isMissingNode() || q.isNull()) {
            return d -> 1;
        } else if (!q.isObject() || q.size() != 1) {
            throw parsing("[_na] query malformed, must start with start_object");
        }
        String kind = q.fieldNames().next();
        JsonNode b = q.get(kind);
        switch (kind) {
            case "bool":
                return bool(b);
            case "wrapper":
                try {
                    return compile(M.readTree(Base64.getDecoder().decode(b.path("query").asText())));
                } catch (IOException | IllegalArgumentException e) {
                    throw parsing("[wrapper] query malformed: " + e.getMessage());
                }
            case "script":
                return script(b.path("script"));
            case "multi_match":
                return multiMatch(b);
            case "term", "terms", "range", "match", "match_phrase_prefix", "wildcard":
                return fieldQuery(kind, b);
            default:
                // Queries Elasticsearch supports, such as match_all, exists, prefix, ids or
                // query_string, are rejected here as unknown.
                throw parsing("unknown query [" + kind + "]");
        }
    }

    private Q bool(JsonNode b) {
        List<List<Q>> clauses = new ArrayList<>();
        for (String occur : List.of("must", "filter", "must_not", "should")) {
            clauses.add(items(b.path(occur)).stream().map(this::compile).toList());
        }
        List<Q> must = clauses.get(0);
        List<Q> filter = clauses.get(1);
        List<Q> not = clauses.get(2);
        List<Q> should = clauses.get(3);
        String msm = b.path("minimum_should_match").asText(must.isEmpty() && filter.isEmpty() && !should.isEmpty() ? "1" : "0");
        // Elasticsearch also accepts negative counts and percentages such as "75%" or "-25%". Here
        // only plain non-negative integers pass.
        if (!msm.matches("\\d+")) {
            throw parsing("minimum_should_match [" + msm + "] is not supported by the stand-in");
        }
        int min = Integer.parseInt(msm);
        return d -> {
            double score = 0;
            for (Q q : must) {
                score += q.score(d);
            }
            for (Q q : filter) {
                score += Double.isNaN(q.score(d)) ? Double.NaN : 0;
            }
            for (Q q : not) {
                score += Double.isNaN(q.score(d)) ? 0 : Double.NaN;
            }
            int matched = 0;
            for (Q q : should) {
                double s = q.score(d);
                matched += Double.isNaN(s) ? 0 : 1;
                score += Double.isNaN(s) ? 0 : s;
            }
            return matched < min ? Double.NaN : score;
        };
    }

    private Q script(JsonNode s) {
        String lang = s.path("lang").asText("painless");
        // Elasticsearch runs painless (the default lang) script queries. Here only the p4 filter
        // script is accepted.
        if (!lang.equals("p4")) {
            throw new EsError(400, "illegal_argument_exception", "the stand-in runs no [" + lang + "] script queries", null);
        } else if (!store.plugin) {
            throw new EsError(400, "illegal_argument_exception", "script_lang not supported [p4]", null);
        } else if (!s.path("source").asText().equals("p4search-filter")) {
            throw new EsError(400, "illegal_argument_exception", "unknown p4 script [" + s.path("source").asText() + "]", null);
        }
        P4Filter filter = new P4Filter(s.path("params").path("permissions").asText(), store.caseInsensitive);
        return d -> filter.allows(d.source().path("depotFile").asText("")) ? 1 : Double.NaN;
    }

    /** A query on one field: {@code {kind: {field: {value or query...}}}}, or {@code {kind: {field: value(s)}}}. */
    private Q fieldQuery(String kind, JsonNode b) {
        Map.Entry<String, JsonNode> e = b.properties().stream().findFirst()
                .orElseThrow(() -> parsing("[" + kind + "] query has no field"));
        String name = e.getKey();
        JsonNode spec = e.getValue();
        JsonNode value = !spec.isObject() ? spec : spec.path(kind.startsWith("match") ? "query"
                : kind.equals("wildcard") && !spec.has("value") ? "wildcard" : "value");
        boolean ci = spec.path("case_insensitive").asBoolean();
        FieldQ q = switch (kind) {
            case "term" -> (d, f) -> term(d, f, value, ci);
            case "terms" -> (d, f) -> items(value).stream().anyMatch(v -> !Double.isNaN(term(d, f, v, false))) ? 1 : Double.NaN;
            case "range" -> (d, f) -> range(d, f, spec);
            // Match options such as operator, fuzziness, analyzer and boost are ignored, so the
            // query is always an OR over the analysed terms. Elasticsearch honours these options.
            case "match" -> (d, f) -> match(d, f, value.asText());
            case "match_phrase_prefix" -> (d, f) -> phrasePrefix(d, f, value.asText());
            default -> (d, f) -> wildcard(d, f, value.asText(), ci);
        };
        return d -> {
            Field f = field(d.idx(), name);
            return f == null ? Double.NaN : q.score(d, f);
        };
    }

    private static double term(Doc d, Field f, JsonNode value, boolean ci) {
        Object want = coerce(f, value);
        for (Object have : values(d, f)) {
            if (ci ? have.toString().equalsIgnoreCase(want.toString()) : compare(have, want) == 0) {
                return 1;
            }
        }
        return Double.NaN;
    }

    private static double range(Doc d, Field f, JsonNode spec) {
        for (Object v : values(d, f)) {
            boolean ok = true;
            for (String op : List.of("gt", "gte", "lt", "lte")) {
                JsonNode bound = spec.path(op);
                if (!bound.isMissingNode() && !bound.isNull()) {
                    // Elasticsearch range bounds on date fields may be date strings in a given
                    // format, or date math such as "now-1d". Here every bound on a numeric or date
                    // field must parse as a plain number, or a query_shard_exception is thrown.
                    int c = compare(v, coerce(f, bound));
                    ok &= op.startsWith("g") ? (op.length() == 2 ? c > 0 : c >= 0) : (op.length() == 2 ? c < 0 : c <= 0);
                }
            }
            if (ok) {
                return 1;
            }
        }
        return Double.NaN;
    }

    private static double match(Doc d, Field f, String text) {
        if (!f.text()) {
            return term(d, f, TextNode.valueOf(text), false);
        }
        List<String> terms = terms(d, f);
        double score = Double.NaN;
        for (String t : new LinkedHashSet<>(analyze(d.idx(), f.analyzer(), text))) {
            if (terms.contains(t)) {
                score = (Double.isNaN(score) ? 0 : score) + bm25(d, f, t);
            }
        }
        return score;
    }

    /** A phrase whose last term is a prefix (no max_expansions limit). */
    private static double phrasePrefix(Doc d, Field f, String text) {
        List<String> q = f.text() ? analyze(d.idx(), f.analyzer(), text) : List.of(text);
        List<String> terms = terms(d, f);
        int last = q.size() - 1;
        for (int i = 0; !f.num() && last >= 0 && i + last < terms.size(); i++) {
            boolean ok = true;
            for (int j = 0; j <= last && ok; j++) {
                String t = terms.get(i + j);
                ok = t != null && (j < last ? t.equals(q.get(j)) : t.startsWith(q.get(j)));
            }
            if (ok) {
                double score = 0;
                for (int j = 0; j <= last; j++) {
                    score += bm25(d, f, terms.get(i + j));
                }
                return score;
            }
        }
        return Double.NaN;
    }

    private static double wildcard(Doc d, Field f, String pattern, boolean ci) {
        if (f.num()) {
            return Double.NaN;
        }
        boolean lower = f.text() && f.analyzer().equals("standard");
        StringBuilder rx = new StringBuilder();
        for (char c : (lower ? pattern.toLowerCase(Locale.ROOT) : pattern).toCharArray()) {
            rx.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern p = Pattern.compile(rx.toString(), Pattern.DOTALL | (ci ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return terms(d, f).stream().anyMatch(t -> t != null && p.matcher(t).matches()) ? 1 : Double.NaN;
    }

    /** best_fields or phrase_prefix over every field that takes term queries (no fields given: "*"), lenient. */
    private Q multiMatch(JsonNode b) {
        String text = b.path("query").asText();
        String type = b.path("type").asText("best_fields");
        if (!type.equals("best_fields") && !type.equals("phrase_prefix") || b.has("fields")) {
            throw parsing("[multi_match] only best_fields or phrase_prefix without fields is supported by the stand-in");
        }
        return d -> {
            double best = Double.NaN;
            for (Field f : fields(d.idx())) {
                double s;
                try {
                    s = type.equals("phrase_prefix") ? phrasePrefix(d, f, text) : match(d, f, text);
                } catch (EsError lenient) {
                    continue;
                }
                best = Double.isNaN(best) || s > best ? s : best;
            }
            return best;
        };
    }

    @SuppressWarnings("unchecked")
    private static List<Field> fields(Index ix) {
        return (List<Field>) ix.cache.computeIfAbsent("fields", k -> {
            List<String> names = new ArrayList<>();
            leaves("", ix.mappings.path("properties"), names);
            List<Field> out = new ArrayList<>();
            for (String name : names) {
                Field f = field(ix, name);
                if (f != null && (f.text() || f.num() || KEYWORD.contains(f.type()))) {
                    out.add(f);
                }
            }
            return out;
        });
    }

    private static void leaves(String prefix, JsonNode props, List<String> out) {
        props.properties().forEach(e -> {
            String name = prefix + e.getKey();
            if (e.getValue().has("properties")) {
                leaves(name + ".", e.getValue().get("properties"), out);
            } else {
                out.add(name);
                e.getValue().path("fields").fieldNames().forEachRemaining(sub -> out.add(name + "." + sub));
            }
        });
    }

    /* Search */

    /** A search; aggregation keys are typed ({@code type#name}), as P4Search always asks ({@code typed_keys}). */
    ObjectNode search(String target, ObjectNode body) {
        body.fieldNames().forEachRemaining(k -> {
            if (!BODY.contains(k)) {
                throw parsing("Unknown key for a search request [" + k + "] (not supported by the stand-in)");
            }
        });
        List<Index> indices = store.resolve(target);
        Q query = compile(body.path("query"));
        List<SortKey> keys = new ArrayList<>();
        for (JsonNode s : body.path("sort")) {
            String name = s.fieldNames().next();
            JsonNode o = s.get(name);
            keys.add(new SortKey(name, o.path("order").asText(name.equals("_score") ? "desc" : "asc").equals("desc"),
                    o.path("missing").asText().equals("_first"), o.path("unmapped_type").asText(null)));
        }
        List<Hit> hits = new ArrayList<>();
        for (Index ix : indices) {
            for (Doc d : ix.docs.values()) {
                double s = query.score(d);
                if (!Double.isNaN(s)) {
                    hits.add(new Hit(d, s, new ArrayList<>()));
                }
            }
        }
        long terminateAfter = body.path("terminate_after").asLong(0);
        boolean early = terminateAfter > 0 && hits.size() >= terminateAfter;
        // Elasticsearch applies terminate_after per shard, so several shards or indices can
        // together collect more hits than it. Here the cap applies to all target indices together,
        // taking hits in store order.
        hits = new ArrayList<>(hits.subList(0, (int) Math.min(hits.size(), terminateAfter > 0 ? terminateAfter : hits.size())));
        List<Doc> matched = hits.stream().map(Hit::doc).toList();
        for (Hit h : hits) {
            keys.forEach(k -> h.sort().add(sortValue(h, k)));
        }
        hits.sort(keys.isEmpty() ? Comparator.comparingDouble(Hit::score).reversed()
                : (a, b) -> compare(a.sort(), b.sort(), keys));
        int total = hits.size();
        String collapse = body.path("collapse").path("field").asText(null);
        if (collapse != null) {
            SortKey key = new SortKey(collapse, false, false, null);
            Set<Object> seen = new HashSet<>();
            hits.removeIf(h -> !seen.add(sortValue(h, key)));
        }
        int from = body.path("from").asInt(0);
        int size = body.path("size").asInt(10);
        // The limit is fixed at 10000 here. In Elasticsearch it comes from the
        // index.max_result_window setting, which is only 10000 by default.
        if (from + size > 10000) {
            throw new EsError(400, "illegal_argument_exception", "Result window is too large, from + size must be less "
                    + "than or equal to: [10000] but was [" + (from + size) + "]", null);
        }
        boolean scored = keys.isEmpty() || keys.stream().anyMatch(k -> k.field().equals("_score"));
        ArrayNode page = M.createArrayNode();
        for (Hit h : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
            ObjectNode hit = obj("_index", h.doc().idx().name, "_id", h.doc().id(), "_score", scored ? h.score() : null);
            JsonNode src = body.path("_source");
            // Elasticsearch also takes _source as a pattern string or as an array of include
            // patterns. Here only the includes and excludes of an object are read as patterns.
            if (!src.isBoolean() || src.asBoolean()) {
                hit.set("_source", filter(h.doc().source(), "", patterns(src, "includes"), patterns(src, "excludes")));
            }
            if (collapse != null) {
                hit.set("fields", obj(collapse, M.createArrayNode().add(json(
                        sortValue(h, new SortKey(collapse, false, false, null))))));
            }
            if (!keys.isEmpty()) {
                ArrayNode sort = hit.putArray("sort");
                for (int i = 0; i < keys.size(); i++) {
                    sort.add(sortJson(h, keys.get(i), h.sort().get(i)));
                }
            }
            page.add(hit);
        }
        ObjectNode hitsJson = M.createObjectNode();
        JsonNode track = body.path("track_total_hits");
        long limit = track.isBoolean() ? (track.asBoolean() ? Long.MAX_VALUE : -1) : track.asLong(10000);
        if (limit >= 0) {
            hitsJson.set("total", obj("value", Math.min(total, limit), "relation", total > limit ? "gte" : "eq"));
        }
        hitsJson.set("max_score", scored && size > 0 && !hits.isEmpty()
                ? M.valueToTree(hits.stream().mapToDouble(Hit::score).max().getAsDouble()) : null);
        hitsJson.set("hits", page);
        // took is always 1 here, whereas Elasticsearch reports the milliseconds the search took.
        ObjectNode res = obj("took", 1, "timed_out", false, "_shards",
                obj("total", indices.size(), "successful", indices.size(), "skipped", 0, "failed", 0));
        if (terminateAfter > 0) {
            res.put("terminated_early", early);
        }
        res.set("hits", hitsJson);
        if (body.has("aggregations")) {
            res.set("aggregations", aggregate(body.get("aggregations"), matched));
        }
        return res;
    }

    private static Object sortValue(Hit h, SortKey k) {
        if (k.field().equals("_score")) {
            return h.score();
        }
        Field f = field(h.doc().idx(), k.field());
        if (f == null && k.unmappedType() == null) {
            throw new EsError(400, "query_shard_exception", "No mapping found for [" + k.field() + "] in order to sort on",
                    h.doc().idx().name);
        } else if (f != null && f.text()) {
            throw new EsError(400, "illegal_argument_exception", "Fielddata is disabled on [" + k.field()
                    + "] in [" + h.doc().idx().name + "]. Use a keyword field instead.", h.doc().idx().name);
        }
        List<Object> vs = f == null ? List.of() : values(h.doc(), f);
        return vs.isEmpty() ? null : k.desc() ? Collections.max(vs, Search::compare) : Collections.min(vs, Search::compare);
    }

    private static JsonNode sortJson(Hit h, SortKey k, Object v) {
        Field f = field(h.doc().idx(), k.field());
        boolean numeric = f != null ? f.num() : k.unmappedType() != null && NUMERIC.contains(k.unmappedType());
        return v == null && numeric ? M.valueToTree(k.desc() ? Long.MIN_VALUE : Long.MAX_VALUE) : json(v);
    }

    /** The _source filter's includes or excludes ({@code {"includes": [...], "excludes": [...]}}). */
    private static List<String> patterns(JsonNode src, String key) {
        return items(src.path(key)).stream().map(JsonNode::asText).toList();
    }

    private static ObjectNode filter(JsonNode source, String prefix, List<String> includes, List<String> excludes) {
        ObjectNode out = M.createObjectNode();
        source.properties().forEach(e -> {
            String path = prefix + e.getKey();
            boolean in = includes.isEmpty() || includes.stream().anyMatch(p -> glob(p, path));
            if (excludes.stream().anyMatch(p -> glob(p, path))) {
                return;
            } else if (e.getValue().isObject()) {
                ObjectNode child = filter(e.getValue(), path + ".", in ? List.of() : includes, excludes);
                if (in || !child.isEmpty()) {
                    out.set(e.getKey(), child);
                }
            } else if (in) {
                out.set(e.getKey(), e.getValue());
            }
        });
        return out;
    }

    /* Aggregations */

    private static ObjectNode aggregate(JsonNode defs, List<Doc> docs) {
        ObjectNode out = M.createObjectNode();
        defs.properties().forEach(e -> {
            JsonNode def = e.getValue();
            String type = def.properties().stream().map(Map.Entry::getKey)
                    .filter(k -> !k.equals("aggregations")).findFirst().orElse("");
            JsonNode spec = def.path(type);
            ObjectNode result = switch (type) {
                case "composite" -> composite(spec, def.path("aggregations"), docs);
                case "sum", "max", "cardinality" -> {
                    List<Object> vs = new ArrayList<>();
                    for (Doc d : docs) {
                        Field f = field(d.idx(), spec.path("field").asText());
                        if (f != null && (f.num() || type.equals("cardinality"))) {
                            vs.addAll(values(d, f));
                        }
                    }
                    // Here cardinality is an exact count of distinct values. Elasticsearch returns
                    // a HyperLogLog estimate, near-exact only below precision_threshold (3000 by
                    // default).
                    yield obj("value", type.equals("cardinality") ? (Object) new HashSet<>(vs).size()
                            : type.equals("sum") ? (Object) vs.stream().mapToDouble(v -> (Double) v).sum()
                            : vs.stream().map(v -> (Double) v).max(Double::compare).orElse(null));
                }
                // Other Elasticsearch aggregations, such as terms, avg or min, are rejected here.
                default -> throw parsing("Unknown aggregation type [" + type + "] (not supported by the stand-in)");
            };
            out.set(type + "#" + e.getKey(), result);
        });
        return out;
    }

    private static ObjectNode composite(JsonNode spec, JsonNode sub, List<Doc> docs) {
        List<String> names = new ArrayList<>();
        List<SortKey> sources = new ArrayList<>();
        for (JsonNode source : spec.path("sources")) {
            String name = source.fieldNames().next();
            JsonNode terms = source.get(name).path("terms");
            if (terms.isMissingNode()) {
                // Elasticsearch composite aggregations also take histogram and date_histogram
                // sources. Here only terms sources are accepted.
                throw parsing("[composite] only terms sources are supported by the stand-in");
            }
            names.add(name);
            sources.add(new SortKey(terms.path("field").asText(), terms.path("order").asText().equals("desc"), false, null));
        }
        TreeMap<List<Object>, List<Doc>> buckets = new TreeMap<>((a, b) -> compare(a, b, sources));
        for (Doc d : docs) {
            List<List<Object>> keys = List.of(List.of());
            for (SortKey source : sources) {
                Field f = field(d.idx(), source.field());
                List<List<Object>> next = new ArrayList<>();
                for (List<Object> k : keys) {
                    for (Object v : f == null ? Set.of() : new LinkedHashSet<>(values(d, f))) {
                        List<Object> key = new ArrayList<>(k);
                        key.add(v);
                        next.add(key);
                    }
                }
                keys = next;
            }
            keys.forEach(k -> buckets.computeIfAbsent(k, x -> new ArrayList<>()).add(d));
        }
        Map<List<Object>, List<Doc>> page = buckets;
        if (spec.has("after")) {
            List<Object> after = names.stream().map(n -> spec.get("after").path(n))
                    .map(v -> (Object) (v.isNumber() ? v.asDouble() : v.asText())).toList();
            page = buckets.tailMap(after, false);
        }
        ArrayNode out = M.createArrayNode();
        ObjectNode last = null;
        for (Map.Entry<List<Object>, List<Doc>> b : page.entrySet()) {
            if (out.size() == spec.path("size").asInt(10)) {
                break;
            }
            last = M.createObjectNode();
            for (int i = 0; i < names.size(); i++) {
                last.set(names.get(i), json(b.getKey().get(i)));
            }
            ObjectNode bucket = obj("key", last, "doc_count", b.getValue().size());
            bucket.setAll(aggregate(sub, b.getValue()));
            out.add(bucket);
        }
        ObjectNode result = M.createObjectNode();
        if (last != null) {
            result.set("after_key", last);
        }
        result.set("buckets", out);
        return result;
    }
}
