/*
 * Builds a match-phrase-prefix query on the description field from a description term. build takes
 * the value text, and queryBuilder passes it through removeQuotes and adds the query with
 * addQuery.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptionQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DescriptionQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().description().start.getText());
        QueryParser.ValueContext phrase = getTerms().term().description().value();
        queryBuilder(phrase.getText());
        return this;
    }

    private void queryBuilder(String raw) {
        String phrase = removeQuotes(raw);
        LOGGER.debug("phrase: " + phrase);
        // Phrase-prefix matching lets the last word of the phrase match as a prefix, so a partly
        // typed final word still finds descriptions.
        Query phraseQuery = QueryBuilders.matchPhrasePrefix(m -> m
                .field("description")
                .query(phrase)
        );
        addQuery(phraseQuery);
    }
}
