/*
 * Turns the revision term of a parsed search into an Elasticsearch range query on the "rev" field,
 * or, when the start revision asks for the latest one, only flags the builder as a head query.
 * build() reads the revision context from the terms held by DefaultQueryBuilder, and any query
 * made is added to that base class's collected queries.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;

import org.antlr.v4.runtime.ParserRuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevisionQueryBuilder extends DefaultQueryBuilder implements TermQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(RevisionQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().revision().start.getText());
        queryBuilder(getTerms().term().revision());
        return this;
    }

    /*
     * Revision range query.
     */
    private void queryBuilder(QueryParser.RevisionContext rangeContext) {
        ParserRuleContext fromContext = rangeContext.fromRange();
        ParserRuleContext toContext = rangeContext.toRange();
        String revStr = fromContext.getText();

        // Only the from-range text decides this, and when it matches no range query is added at
        // all.
        if(latestQuery(revStr)) {
            setHead(true);
            return;
        }

        long from = parseRange(fromContext);
        long to = parseRange(toContext);

        Query revisionQuery = QueryBuilders.range(r -> r
                .term(t -> {
                    t.gte(String.valueOf(from));
                    // An upper bound of zero or less from parseRange adds no lte, so the range is
                    // open above; from 3 and to 0 give rev >= 3.
                    if(to > 0) {
                        t.lte(String.valueOf(to));
                    }
                    t.field("rev");
                    return t;
                }));
        addQuery(revisionQuery);
    }
}
