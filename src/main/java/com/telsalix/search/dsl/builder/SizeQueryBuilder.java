/*
 * Converts the size term of a parsed search into a range query on the fileSize field, counted in
 * bytes. build() takes the size context from the shared terms, sizeToBytes turns each bound's text
 * into a byte count through UnitsSize, and the finished query joins those collected by the base
 * class.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;
import com.telsalix.search.dsl.UnitsSize;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SizeQueryBuilder extends DefaultQueryBuilder implements TermQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(SizeQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().size().start.getText());
        queryBuilder(getTerms().term().size());
        return this;
    }

    /*
     * Size query.
     * Example pre-parsed query:
     * indexed = true and size >= 100m and size <= 1g and ext = "mp4" and has:scrub
     */
    private void queryBuilder(QueryParser.SizeContext sizeContext) {
        ParserRuleContext fromContext = sizeContext.fromSize();
        ParserRuleContext toContext = sizeContext.toSize();

        long from = sizeToBytes(fromContext);
        long to = sizeToBytes(toContext);

        Query sizeQuery = QueryBuilders.range(r -> r
                .term(t -> {
                    t.gte(String.valueOf(from));
                    // A missing or empty upper bound comes back from sizeToBytes as 0, so only gte
                    // is set and the range has no ceiling.
                    if(to > 0) {
                        t.lte(String.valueOf(to));
                    }
                    t.field("fileSize");
                    return t;
                }));
        addQuery(sizeQuery);
    }

    /**
     * Returns 0 for an absent or empty bound, which callers read as "no bound"; any other text is
     * handed to UnitsSize.parse, so a lower bound of 0 gives gte 0 and matches every size.
     */
    private long sizeToBytes(ParserRuleContext sizeContext) {
        if(sizeContext == null) {
            return 0;
        }
        String sizeStr = sizeContext.getText();
        if(StringUtils.isEmpty(sizeStr)) {
            return 0;
        }
        return UnitsSize.parse(sizeStr);
    }
}
