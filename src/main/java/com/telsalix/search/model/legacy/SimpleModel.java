/*
 * Builds a short result list from a search response, beside a status map that starts empty. Every
 * hit source is parsed with Gson into a ContentModel and reduced to a SimpleFilesModel, keeping
 * hit order.
 */
package com.telsalix.search.model.legacy;

import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.model.ContentModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleModel extends LegacyModel {

    private Map<String, String> status = new HashMap<>();
    private ArrayList<SimpleFilesModel> payload;

    public SimpleModel() {
    }


    public SimpleModel(SearchResponse searchResponse) {
        // payload is empty, not null, when the response has no hits.
        payload = new ArrayList<>();
        HitsMetadata hitsMetadata = searchResponse.hits();
        List<Hit> allHits = hitsMetadata.hits();
        for(Hit hit : allHits) {
            // Gson parses the text produced by the source's toString.
            String source = hit.source().toString();
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            ContentModel contentModel = gson.fromJson(source, ContentModel.class);
            SimpleFilesModel simpleFilesModel = new SimpleFilesModel(contentModel);

            payload.add(simpleFilesModel);
        }
   }
}
