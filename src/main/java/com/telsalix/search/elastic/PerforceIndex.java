/*
 * Adds no behaviour to DefaultIndex; its constructor only passes the index name on.
 */
package com.telsalix.search.elastic;

import com.telsalix.search.exception.HSElasticException;

import java.io.IOException;

public class PerforceIndex  extends DefaultIndex {

    public PerforceIndex(String index) throws IOException, HSElasticException {
        super(index);
    }
}
