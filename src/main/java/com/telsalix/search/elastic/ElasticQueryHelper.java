/*
 * Turns a search key and a document type into the JSON text of a bool query.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import org.apache.commons.lang3.StringUtils;

public class ElasticQueryHelper {

    public static String getSearchQuery(String type, String searchKey) {
        BoolQuery.Builder queryBuilder = new BoolQuery.Builder();
        // No fields are named, so the server's default query fields are searched.
        Query multiMatch = QueryBuilders.multiMatch(m -> m
                        .query(searchKey)
        );
        Query filterQuery = QueryBuilders.term(t -> t.field("type").value(type));
        queryBuilder.must(multiMatch);
        // The type term is a non-scoring filter, so only the multi_match affects relevance.
        queryBuilder.filter(filterQuery);
        String query = queryBuilder.build()._toQuery().toString();
        // toString() prefixes the JSON body with "Query: "
        return StringUtils.substringAfter(query, "Query: ");
    }
}
