/*
 * Serves the legacy search endpoints by turning each request into a LegacySearchFilter, read from
 * the JSON body on POST or from query parameters otherwise, and then into an Elasticsearch bool
 * query. The permission filter supplies the base bool builder for the tenant and the content query
 * string. getAdvancedQuery adds field and path clauses to that same builder. The built query runs
 * with the filter's start row and row count as from and size, and the response is rendered as a
 * detailed or simple model depending on the filter's result format.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;

import com.google.gson.Gson;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticQueryHelper;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSQueryException;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.model.legacy.DetailedModel;
import com.telsalix.search.model.legacy.SimpleModel;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telsalix.search.security.Role.LEGACY_PLUS;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.head;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;

public class LegacySearchController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacySearchController.class);

    public static void routes() {
        LOGGER.info("Loading LegacySearchController.");
        // Both mounts register identical handlers with the same role set, so each path answers
        // HEAD, GET and POST the same way.
        path("api/search", () -> {
            head(LegacySearchController::exists, LEGACY_PLUS());
            get(LegacySearchController::search, LEGACY_PLUS());
            post(LegacySearchController::search, LEGACY_PLUS());
        });
        path("/api/auth-search", () -> {
            head(LegacySearchController::exists, LEGACY_PLUS());
            get(LegacySearchController::search, LEGACY_PLUS());
            post(LegacySearchController::search, LEGACY_PLUS());
        });
    }

    /**
     * Answers every HEAD probe with the ok model and reads nothing from the request.
     */
    private static void exists(Context ctx) {
        ctx.json(ReturnModel.ok());
    }

    private static void search(Context ctx) throws IOException, P4JavaException, HSException, HSQueryException {
        LegacySearchFilter filter;
        // Gson builds the filter through its no-arg constructor, so fields absent from the body
        // keep their initial values: empty lists, DETAILED format and zero rows.
        if (ctx.method().equals(HandlerType.POST)) {
            filter = new Gson().fromJson(ctx.body(), LegacySearchFilter.class);
        } else {
            // Only the first value of a repeated parameter is kept, and the map constructor reads
            // no search fields, so GET requests add no field clauses.
            Map<String, String> params = new HashMap<>();
            ctx.queryParamMap().forEach((key, values) -> params.put(key, values.get(0)));
            filter = new LegacySearchFilter(params);
        }
        String searchKey = filter.getQuery();
        // An empty query is not replaced; queryRaw is used only when query is null.
        if (searchKey == null) {
            searchKey = filter.getQueryRaw();
        }
        int from = filter.getStartRow();
        int size = filter.getRowCount();

        ElasticPermissionFilter permissionFilter = getPermissions(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        //search query
        String jsonQuery = ElasticQueryHelper.getSearchQuery(ModelType.CONTENT.getName(), searchKey);
        //add base filters
        BoolQuery.Builder queryBuilder = permissionFilter.filter(tenant, jsonQuery);
        //add advanced filters
        BoolQuery.Builder advQuery = getAdvancedQuery(queryBuilder, filter);

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.from(from);
        searchRequestBuilder.size(size);
        searchRequestBuilder.query(advQuery.build()._toQuery());

        LOGGER.info(searchRequestBuilder.toString());
        ElasticSearch elasticSearch = new ElasticSearch(tenant);
        SearchResponse searchResponse = elasticSearch.searchContent(searchRequestBuilder);
        LOGGER.info("Found results: " + searchResponse.toString());
        try {
            // A null format, which a JSON body can produce, falls to the simple model; only the
            // detailed model gets the start offset.
            if (LegacySearchFilter.ResultFormat.DETAILED.equals(filter.getResultFormat())) {
                DetailedModel detailedModel = new DetailedModel(searchResponse, from);
                ctx.json(detailedModel.toJson());
            } else {
                SimpleModel simpleModel = new SimpleModel(searchResponse);
                ctx.json(simpleModel.toJson());
            }
        } catch (Exception e) {
            // Only model conversion is wrapped here; failures of the search itself keep their own
            // exception types.
            throw new P4JavaException(e);
        }
    }

    /**
     * Adds the filter's search fields and paths to the given builder and returns that same
     * builder. Fields whose mapped name is depotFile are collected as paths, and every other field
     * becomes a term clause under must. Explicit depotFile fields replace the filter's paths
     * entirely. Example: fields depotpath=//a/... and modifiedby=u1 with paths [//b/...] give a
     * must term user=u1 plus one should match on depotFile //a/..., and //b/... is dropped.
     */
    private static BoolQuery.Builder getAdvancedQuery(BoolQuery.Builder queryBuilder, LegacySearchFilter legacySearchFilter) {
         /*
         paths    -> depotFile field
         searchFields -> search field
          */

        // build list of path filters
        Set<String> effectivePaths = new HashSet<>();
        ArrayList<LegacySearchField> searchFields = legacySearchFilter.getSearchFields();
        for (LegacySearchField searchField : searchFields) {
            String field = searchField.getField();
            String value = searchField.getValue();
            if ("depotFile".equals(field)) {
                // A HashSet drops duplicate paths, and the clause order is not fixed.
                effectivePaths.add(value);
            } else {
                //todo - match vs term
                Query termQuery = QueryBuilders.term(t -> t.field(field).value(value));
                queryBuilder.must(termQuery);
            }
        }
        // if there are no specific path filters, apply the paths provided
        if (effectivePaths.isEmpty()) {
            effectivePaths.addAll(legacySearchFilter.getPaths());
        }
        //match
        for (String depotPath : effectivePaths) {
            Query depotFileQuery =
                    QueryBuilders.match(m -> m.field("depotFile").query(depotPath)
                    );
            // Match analyzes the path text. minimumShouldMatch("1") requires at least one should
            // clause to match and is set only when a path exists.
            queryBuilder.should(depotFileQuery).minimumShouldMatch("1");
        }
        return queryBuilder;
    }
}
