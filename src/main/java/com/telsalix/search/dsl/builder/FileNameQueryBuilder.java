/*
 * Builds one wildcard query on the fileName field from a file-name term's wild_value. build reads
 * the raw text and the case flag, and queryBuilder passes the text through removeQuotes and hands
 * the query to addQuery.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNameQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileNameQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().fileName().start.getText());
        String raw = getTerms().term().fileName().wild_value().getText();
        // Matching ignores case unless the parsed terms include a caseSensitive part.
        boolean caseInsensitive = (getTerms().caseSensitive() == null);
        queryBuilder(raw, caseInsensitive);
        return this;
    }

    private void queryBuilder(String raw, boolean caseInsensitive) {
        String fileName = removeQuotes(raw);
        LOGGER.debug("fileName: " + fileName);
        // The value is the whole pattern, so a name with no wildcard characters must match the
        // entire fileName.
        Query fileNameQuery = QueryBuilders.wildcard(m -> m
                .caseInsensitive(caseInsensitive)
                .field("fileName")
                .value(fileName)
        );
        addQuery(fileNameQuery);
    }
}
