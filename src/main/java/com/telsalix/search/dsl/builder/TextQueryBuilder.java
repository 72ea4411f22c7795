/*
 * Builds free-text multi-match queries from the values of a parsed text term, adding one query per
 * value to the base class's list. Quoted values become phrase-prefix queries and unquoted ones use
 * the default multi-match type; no fields are named, so Elasticsearch searches its default fields.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch._types.query_dsl.TextQueryType;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextQueryBuilder extends DefaultQueryBuilder implements TermQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().text().start.getText());
        List<QueryParser.ValueContext> valueContexts = getTerms().term().text().value();
        queryBuilder(valueContexts);
        return this;
    }

    private void queryBuilder(List<QueryParser.ValueContext> valueContexts) {
        for(QueryParser.ValueContext value : valueContexts) {
            String raw = value.getText();
            String text = removeQuotes(raw);

            // The quote test runs on the raw text because text has already had its quotes removed.
            if(hasQuotes(raw)) {
                LOGGER.debug("text phrase: " + text);
                Query phraseQuery = QueryBuilders.multiMatch(m -> m
                        .type(TextQueryType.PhrasePrefix)
                        .query(text));
                addQuery(phraseQuery);
            } else {
                LOGGER.debug("text query: " + text);
                Query textQuery = QueryBuilders.multiMatch(m -> m
                        .query(text));
                addQuery(textQuery);
            }
        }
    }
}
