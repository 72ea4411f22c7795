/*
 * Builds a wildcard query on depotFile.tree from the path in a depot-path term. build reads the
 * raw path and whether the terms carry a caseSensitive part. queryBuilder then passes the path
 * through removeQuotes and hands the query to addQuery.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepotPathQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DepotPathQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().depotPath().start.getText());
        String raw = getTerms().term().depotPath().p4path().getText();
        // Matching ignores case unless the parsed terms include a caseSensitive part.
        boolean caseInsensitive = (getTerms().caseSensitive() == null);
        queryBuilder(raw, caseInsensitive);
        return this;
    }

    private void queryBuilder(String raw, boolean caseInsensitive) {
        String p4path = removeQuotes(raw);
        LOGGER.debug("depotPath: " + p4path);
        // The path text is used as the wildcard pattern as it stands, so any wildcard characters
        // in it act as patterns against the tree field.
        Query depotPathQuery = QueryBuilders.wildcard(w -> w
                .caseInsensitive(caseInsensitive)
                .field("depotFile.tree")
                .value(p4path)
        );
        addQuery(depotPathQuery);
    }
}
