/*
 * Wraps one page of search results as a DetailedPayload, next to a status map that starts empty.
 */
package com.telsalix.search.model.legacy;

import co.elastic.clients.elasticsearch.core.SearchResponse;

import java.util.HashMap;
import java.util.Map;

public class DetailedModel extends LegacyModel {

    private Map<String, String> status = new HashMap<>();
    private DetailedPayload payload;

    public DetailedModel() {
    }

    public DetailedModel(SearchResponse searchResponse, int from) {
        // from is passed through so the payload can compute the last row reached.
        payload = new DetailedPayload(searchResponse, from);
    }

}
