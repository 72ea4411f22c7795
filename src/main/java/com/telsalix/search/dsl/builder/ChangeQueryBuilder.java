/*
 * Turns a parsed change term into an Elasticsearch range query on the change field, or only sets
 * the head flag when latestQuery accepts the from text. build reads the change context from the
 * parsed terms, and queryBuilder adds at most one query through addQuery.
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

public class ChangeQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().change().start.getText());
        queryBuilder(getTerms().term().change());
        return this;
    }

    private void queryBuilder(QueryParser.ChangeContext changeContext) {
        ParserRuleContext fromContext = changeContext.fromRange();
        ParserRuleContext toContext = changeContext.toRange();

        String changeStr = fromContext.getText();
        // When latestQuery accepts the from text, the head flag is set and no range query is
        // added, so the to part is never read.
        if (latestQuery(changeStr)) {
            setHead(true);
            return;
        }

        long from = parseRange(fromContext);
        long to = parseRange(toContext);

        Query changeQuery = QueryBuilders.range(r -> r
                .term(t -> {
                    t.gte(String.valueOf(from));
                    // The lower bound is always set and inclusive; the upper bound is added only
                    // when it is positive. So a to value of 0 gives an open range, e.g. from 100
                    // and to 0 gives change >= 100.
                    if (to > 0) t.lte(String.valueOf(to));
                    t.field("change");
                    return t;
                })
        );
        addQuery(changeQuery);
    }
}
