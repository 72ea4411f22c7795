/*
 * Maps a dimension term to a range query on a field under "dimension.". build passes the context
 * to queryBuilder, which reads the field name, the comparison operator and the number, and leaves
 * building the query to rangeQueryBuilder.
 */
package com.telsalix.search.dsl.builder;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().dimension().start.getText());
        queryBuilder(getTerms().term().dimension());
        return this;
    }

    private void queryBuilder(QueryParser.DimensionContext dimensionContext) {

        // Only the first token of dimField is used as the field name, e.g. a token "width" gives
        // the field "dimension.width".
        String dimField = dimensionContext.dimField().start.getText();

        String field = "dimension." + dimField;

        String op = dimensionContext.dimField().operator().getText();

        String val = dimensionContext.dimField().num().getText();

        rangeQueryBuilder(field, op, val);
    }
}
