/*
 * Turns a detected term with one or more values into match queries on detected.tag. build hands
 * the list of value contexts to queryBuilder, which adds one query per value through addQuery.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetectedQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetectedQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().detected().start.getText());
        queryBuilder(getTerms().term().detected().value());
        return this;
    }

    private void queryBuilder(List<QueryParser.ValueContext> valueContexts) {
        // Each value adds its own query, and how several are combined is left to addQuery. An
        // empty list adds nothing.
        for (QueryParser.ValueContext value : valueContexts) {
            String raw = value.getText();
            // Each value is passed through removeQuotes before it is used as the match text.
            String detected = removeQuotes(raw);
            LOGGER.debug("detected: " + detected);
            Query tagQuery = QueryBuilders.match(m -> m
                    .field("detected.tag")
                    .query(detected)
            );
            addQuery(tagQuery);
        }
    }
}
