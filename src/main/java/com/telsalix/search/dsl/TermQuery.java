package com.telsalix.search.dsl;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;

import com.telsalix.search.exception.HSRequestException;

/**
 * One DSL term. setQueryBuilder and setTermsContext must be called before build(), which adds
 * clauses to the parent builder.
 */
public interface TermQuery {

    /**
     * Convert the contents to an elastic search query
     */
    TermQuery build() throws HSRequestException;

    /**
     * Add the parent query builder to the execution.
     *
     * @param queryBuilder to set
     */
    TermQuery setQueryBuilder(BoolQuery.Builder queryBuilder);

    /**
     * Set the terms {@link QueryParser.TermsContext} to
     * be used in the execution of {@link TermQuery#build()}.
     *
     * @param terms to set.
     */
    void setTermsContext(QueryParser.TermsContext terms);

    /**
     * True when the term asked for head results. P4QueryListener then adds a single must clause on
     * head = true.
     */
    boolean isHead();

}
