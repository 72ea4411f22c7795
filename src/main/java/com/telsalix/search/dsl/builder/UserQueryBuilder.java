/*
 * Builds one term query on the user field from the user value of a parsed search. Matching ignores
 * case unless the parsed terms carry a case-sensitive marker, and the query joins the others
 * collected by DefaultQueryBuilder.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserQueryBuilder extends DefaultQueryBuilder implements TermQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().user().start.getText());
        String user = getTerms().term().user().value().getText();
        // An absent caseSensitive context means the marker was not given, so the term match
        // ignores case.
        boolean caseInsensitive = getTerms().caseSensitive() == null;
        queryBuilder(user, caseInsensitive);
        return this;
    }

    private void queryBuilder(String user, boolean caseInsensitive) {
        LOGGER.debug("user: " + user);

        Query userQuery = QueryBuilders.term(m -> m
                .caseInsensitive(caseInsensitive)
                .field("user")
                .value(user));
        addQuery(userQuery);
    }
}
