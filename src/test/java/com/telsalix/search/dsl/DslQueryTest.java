/*
 * Checks the query DSL end to end: most tests run text through
 * DslSearchController.buildQueryListener, build the BoolQuery and look for JSON fragments in its
 * string form, while one drives Terms.EXT builders directly from parsed terms. Plain terms land in
 * should, a leading minus in must_not and a leading plus in must.
 */
package com.telsalix.search.dsl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;

import com.telsalix.search.controller.DslSearchController;
import com.telsalix.search.exception.HSRequestException;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.jupiter.api.Test;

/**
 * DSL text parsed by the generated QueryLexer/QueryParser and the builders into the bool query that
 * DslSearchController sends to Elasticsearch; syntax errors are rejected through HSErrorListener.
 */
class DslQueryTest {

    /**
     * Builds the listener's bool query and renders it as JSON text, so assertions match substrings
     * rather than a parsed structure; parse failures come out as HSRequestException.
     */
    private static String query(String dsl) throws HSRequestException {
        return DslSearchController.buildQueryListener(dsl).getQueryBuilder().build()._toQuery().toString();
    }

    private static void assertHas(String json, String part) {
        // The whole JSON is the failure message, so a mismatch shows the full query.
        assertTrue(json.contains(part), json);
    }

    @Test
    void termsBecomeBoolClauses() throws HSRequestException {
        // ext:txt becomes a case-insensitive wildcard on depotFile.tree, -tag:cat a match on
        // attributes.key with the dam_tag_ prefix, and += puts fileName in must with
        // case_insensitive false.
        String json = query("ext:txt user:bruno text:\"two words\" -tag:cat +=fileName:Read*.TXT");
        assertHas(json, "\"should\":[{\"wildcard\":{\"depotFile.tree\":{\"case_insensitive\":true,\"value\":\"*.txt\"}}},"
                + "{\"term\":{\"user\":{\"value\":\"bruno\",\"case_insensitive\":true}}},"
                + "{\"multi_match\":{\"query\":\"two words\",\"type\":\"phrase_prefix\"}}]");
        assertHas(json, "\"must_not\":[{\"match\":{\"attributes.key\":{\"query\":\"dam_tag_cat\"}}}]");
        assertHas(json, "\"must\":[{\"wildcard\":{\"fileName\":{\"case_insensitive\":false,\"value\":\"Read*.TXT\"}}}]");
    }

    @Test
    void dateAndSizeRanges() throws HSRequestException {
        // Both dates become epoch-millisecond bounds, written as strings under gte and lte.
        assertHas(query("date:2024/01/01,2024/01/31"),
                "{\"range\":{\"date\":{\"gte\":\"1704067200000\",\"lte\":\"1706659200000\"}}}");
        // KiB counts in 1024s and MB in 1000s, so 1KiB gives 1024 and 2MB gives 2000000.
        assertHas(query("size:1KiB,2MB"), "{\"range\":{\"fileSize\":{\"gte\":\"1024\",\"lte\":\"2000000\"}}}");
    }

    @Test
    void requestsOnTheSameTermBuildTheirOwnTerms() throws HSRequestException {
        // P4QueryListener's steps for two requests, the second taking its ext builder before the first builds
        TermQuery first = Terms.EXT.getBuilder(terms("ext:txt"));
        // The second request's builder is taken and dropped; the first builder must still yield
        // only its own should clause, with no must_not from -ext:png.
        Terms.EXT.getBuilder(terms("-ext:png"));
        BoolQuery.Builder queryBuilder = new BoolQuery.Builder();
        first.setQueryBuilder(queryBuilder).build();
        assertHas(queryBuilder.build()._toQuery().toString(),
                "\"should\":[{\"wildcard\":{\"depotFile.tree\":{\"case_insensitive\":true,\"value\":\"*.txt\"}}}]");
    }

    private static QueryParser.TermsContext terms(String dsl) {
        // Parses text with the generated lexer and parser and returns the first terms node of the
        // query.
        return new QueryParser(new CommonTokenStream(new QueryLexer(CharStreams.fromString(dsl)))).query().terms(0);
    }

    @Test
    void malformedQueryIsRejected() {
        HSRequestException e = assertThrows(HSRequestException.class, () -> query("foo:bar ext:png"));
        assertTrue(e.getMessage().contains("DSL syntax error at 1:0"), e.getMessage());
    }
}
