package com.telsalix.search.dsl;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch._types.query_dsl.TermRangeQuery;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.lang3.StringUtils;

/**
 * Base for term builders. It holds the parent bool builder and the current terms context;
 * subclasses add their clauses through addQuery().
 */
public abstract class DefaultQueryBuilder implements TermQuery {

    private BoolQuery.Builder queryBuilder;
    private QueryParser.TermsContext terms;
    private boolean head = false;

    @Override
    public TermQuery setQueryBuilder(BoolQuery.Builder queryBuilder) {
        this.queryBuilder = queryBuilder;
        return this;
    }

    @Override
    public void setTermsContext(QueryParser.TermsContext terms) {
        this.terms = terms;
        // The head flag is reset for each new terms context, so it never carries over from a
        // previous term.
        this.head = false;
    }

    public QueryParser.TermsContext getTerms() {
        return this.terms;
    }

    /**
     * Add query to the parent queryBuilder. Ensure match
     * is set to '1' or true.
     *
     * @param query to nest.
     */
    public void addQuery(Query query) {
        // not is checked before must, so a term marked with both becomes a mustNot clause.
        if (terms.not() != null) {
            queryBuilder.mustNot(query);
        } else if (terms.must() != null) {
            queryBuilder.must(query);
        } else {
            // minimumShouldMatch("1") makes plain terms act as filters: at least one should clause
            // has to match. It is set again on every add with the same value.
            queryBuilder.should(query).minimumShouldMatch("1");
        }
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    @Override
    public boolean isHead() {
        return this.head;
    }

    public String removeQuotes(String quoted) {
        // Strips only one leading and one trailing quote, so "\"a \"b\"\"" becomes "a \"b\"".
        return quoted.replaceAll("^\"|\"$", "");
    }

    public boolean hasQuotes(String quoted) {
        // True for a quote anywhere in the string, not only at the ends.
        return quoted.contains("\"");
    }

    /**
     * Parse the ctx to Long for use in range queries.
     *
     * @param rangeContext to process.
     * @return either 0 or the range value {@link Long}.
     */
    protected long parseRange(ParserRuleContext rangeContext) {
        if (rangeContext == null) {
            return 0L;
        }
        String rangeStr = rangeContext.getText();
        if (StringUtils.isEmpty(rangeStr)) {
            return 0L;
        }
        // Null or empty text gives 0. Non-numeric text throws NumberFormatException.
        return Long.parseLong(rangeStr);
    }

    /**
     * Check if the revStr is a latest match
     *
     * @param revStr to check
     * @return true if latest keyword found
     */
    protected boolean latestQuery(String revStr) {
        return "latest".equalsIgnoreCase(revStr) || "head".equalsIgnoreCase(revStr);
    }

    /**
     * Add the querying to the dimension field type.
     *
     * @param field concerned
     * @param op    to perform
     * @param val   to match
     */
    protected void rangeQueryBuilder(String field, String op, String val) {
        Query dimQuery = QueryBuilders.range(r -> r.term(t -> {
            operatorBuilder(op, val, t);
            t.field(field);
            return t;
        }));
        addQuery(dimQuery);
    }

    /**
     * Add the operator to the {@link TermRangeQuery.Builder}
     *
     * @param op to run in the query.
     * @param t  to nest.
     */
    private void operatorBuilder(String op, String val, TermRangeQuery.Builder t) {
        switch (op) {
            // "=" becomes the closed range [val, val]. Any other unlisted operator adds no bound.
            case "=" -> t.gte(val).lte(val);
            case ">" -> t.gt(val);
            case ">=" -> t.gte(val);
            case "<" -> t.lt(val);
            case "<=" -> t.lte(val);
        }
    }

}
