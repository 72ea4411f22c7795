/*
 * Summarises one page of search hits: the page size, the total match count, the best score, the
 * last row reached, and one DetailedFilesModels per hit, in hit order.
 */
package com.telsalix.search.model.legacy;

import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;

import java.util.ArrayList;
import java.util.List;

public class DetailedPayload {

    private int fileModelCount;
    private long numFound;
    private Double maxScore;
    private List<DetailedFilesModels> detailedFilesModels;
    private int lastRow;

    public DetailedPayload() {
    }

    public DetailedPayload(SearchResponse searchResponse, int from) {
        HitsMetadata hits = searchResponse.hits();
        List<Hit> allHits = hits.hits();
        fileModelCount = allHits.size();
        numFound = hits.total().value();
        maxScore = hits.maxScore();
        maxScore = maxScore.isNaN() ? 0 : maxScore;
        lastRow = from + fileModelCount;
        // Caps the last row at the total: from 20 with 10 hits but only 25 matches gives 30, which
        // is stored as 25.
        lastRow = lastRow > numFound ? (int) numFound : lastRow;

        detailedFilesModels = new ArrayList<>();
        for (Hit hit : allHits) {
            DetailedFilesModels detailedFilesModel = new DetailedFilesModels(hit);
            detailedFilesModels.add(detailedFilesModel);
        }
    }
}
