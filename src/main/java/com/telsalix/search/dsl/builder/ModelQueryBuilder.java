/*
 * Turns a model term into a case-insensitive term query on the type field. The model type text is
 * first mapped through ModelType.parse, and the name that parse returns is the value searched.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.model.ModelType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().model().start.getText());
        String modelType = getTerms().term().model().modelType().getText();
        queryBuilder(modelType);
        return this;
    }

    private void queryBuilder(String modelStr) {
        try {
            // The query searches the name returned by parse rather than the text the user typed.
            String model = ModelType.parse(modelStr).getName();
            LOGGER.debug("model: " + modelStr);
            Query modelQuery = QueryBuilders.term(m -> m
                    .caseInsensitive(true)
                    .field("type")
                    .value(model)
            );
            addQuery(modelQuery);
        } catch (HSIndexException e) {
            LOGGER.error("Index model parse error: " + e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }
}
