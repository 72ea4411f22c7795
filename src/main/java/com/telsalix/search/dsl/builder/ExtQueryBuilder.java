/*
 * Turns an ext term into wildcard queries that match depot paths ending in each given extension.
 * build collects the values and the case flag, and queryBuilder adds one query per value through
 * addQuery.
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

public class ExtQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().ext().start.getText());
        List<QueryParser.ValueContext> valueContexts = getTerms().term().ext().value();
        // When the terms have no caseSensitive part, matching ignores case, so "PNG" also finds
        // paths ending in ".png".
        boolean caseInsensitive = (getTerms().caseSensitive() == null);
        queryBuilder(valueContexts, caseInsensitive);
        return this;
    }

    private void queryBuilder(List<QueryParser.ValueContext> valueContexts, boolean caseInsensitive) {
        for (QueryParser.ValueContext value : valueContexts) {
            String raw = value.getText();
            String ext = removeQuotes(raw);
            LOGGER.debug("ext: " + ext);
            // The pattern puts "*." in front of the extension, e.g. "png" becomes "*.png", so it
            // is matched against the end of the full depotFile.tree path.
            Query extQuery = QueryBuilders.wildcard(w -> w
                    .caseInsensitive(caseInsensitive)
                    .field("depotFile.tree")
                    .value("*." + ext)
            );
            addQuery(extQuery);
        }
    }
}
