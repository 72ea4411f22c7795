/*
 * Turns a parsed query into one Elasticsearch bool query. On entering the query node, each terms
 * child is mapped by its first token through Terms.parse to a TermQuery builder, which adds its
 * clauses to the shared queryBuilder. If any builder reports head, one must clause head=true is
 * appended after all terms.
 */
package com.telsalix.search.dsl;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.exception.HSRequestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P4QueryListener extends QueryBaseListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(P4QueryListener.class);

    /**
     * This builder is final and never reset, so clauses from a second enterQuery on the same
     * listener are added to those of the first.
     */
    private final BoolQuery.Builder queryBuilder = new BoolQuery.Builder();
    private boolean head;

    @Override
    public void enterQuery(QueryParser.QueryContext ctx) {
        head = false;
        for (QueryParser.TermsContext termCtx : ctx.terms()) {
            String termStr = termCtx.term().start.getText();
            try {
                Terms term = Terms.parse(termStr);
                TermQuery query = term.getBuilder(termCtx)
                        .setQueryBuilder(queryBuilder).build();
                if (query.isHead()) {
                    head = true;
                }
            } catch (HSRequestException e) {
                LOGGER.error("DSL Parse error: " + e.getLocalizedMessage());
                // Rethrown unchecked, so one bad term ends the whole tree walk instead of being
                // skipped.
                throw new RuntimeException(e);
            }
        }
        if (head) {
            Query headTerm = QueryBuilders.term(t ->
                    t.field("head").value(true));
            queryBuilder.must(headTerm);
        }
    }

    public BoolQuery.Builder getQueryBuilder() {
        return queryBuilder;
    }

    public boolean isHead() {
        return head;
    }

}
