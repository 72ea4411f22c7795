/*
 * Builds a range query on one scene statistic: the stat name from the parsed scene term picks a
 * sub-field under sceneStats, and the operator and number go to the base class's
 * rangeQueryBuilder.
 */
package com.telsalix.search.dsl.builder;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneQueryBuilder extends DefaultQueryBuilder implements TermQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(SceneQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().scene().start.getText());
        queryBuilder(getTerms().term().scene());
        return this;
    }

    /*
     * Scene stats range query.
     */
    private void queryBuilder(QueryParser.SceneContext sceneContext) {
        String statType = sceneContext.stat().getText();
        // The stat text is used unchanged as the sub-field name, so a stat "x" targets
        // "sceneStats.x".
        String field = "sceneStats" + "."+ statType;
        String op = sceneContext.operator().getText();
        String val = sceneContext.num().getText();

        rangeQueryBuilder(field, op, val);

    }
}
