/*
 * Adds no behaviour to DefaultIndex; its constructor just hands the given index name over.
 */
package com.telsalix.search.elastic;

import com.telsalix.search.exception.HSElasticException;

import java.io.IOException;

public class StatisticsIndex  extends DefaultIndex {

    public StatisticsIndex(String index) throws IOException, HSElasticException {
        super(index);
    }
}
