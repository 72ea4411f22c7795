/*
 * Turns each value of a parsed tag term into a match query on attributes.key, with quotes removed
 * and "dam_tag_" put in front, so tags are looked up as attribute keys. Every value adds its own
 * query to the base class's collection.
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

public class TagQueryBuilder extends DefaultQueryBuilder implements TermQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().tag().start.getText());
        queryBuilder(getTerms().term().tag().value());
        return this;
    }

    private void queryBuilder(List<QueryParser.ValueContext> valueContexts) {
        for(QueryParser.ValueContext value : valueContexts) {
            String raw = value.getText();
            String tag = removeQuotes(raw);
            // For example the raw value "draft" in quotes becomes tag draft and is searched as
            // dam_tag_draft.
            String user_tag = "dam_tag_" + tag;
            LOGGER.debug("tag: " + tag);

            Query tagQuery = QueryBuilders.match(m -> m
                    .field("attributes.key")
                    .query(user_tag));

            addQuery(tagQuery);
        }
    }
}
