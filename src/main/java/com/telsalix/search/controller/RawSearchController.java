/*
 * Serves two POST search endpoints that take a raw Elasticsearch request body and return the
 * Elasticsearch response serialized as JSON. The raw route parses the body, rejects requests
 * without a query or with parts that bypass the query, and wraps the inner query in the caller's
 * permission filter. It can also restrict results to head revisions, then rebuilds the full
 * request from the body with the filtered query swapped in and caps hit counting. The stats route
 * sends the body as given to the tenant's stats indices and only limits which source fields come
 * back. Each public handler maps the lower-level exceptions to the service's own HSException
 * types.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.SourceFilter;
import co.elastic.clients.json.JsonpMappingException;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSQueryException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers are static and hold no state, so each request is handled only from its own Context;
 * getPermissions is inherited from AbstractController.
 */
public class RawSearchController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RawSearchController.class);

    /**
     * These annotations only describe the two endpoints for the generated API documentation; the
     * actual routing is set up in routes() below.
     */
    @OpenApis({
            @OpenApi(
                    summary = "Get results for raw Elasticsearch query",
                    description = "Gets results using raw Elasticsearch query. Also used by P4 Search web application.<br/>" +
                            "All users, admins, and super users can perform a search.<br/>"+
                            "This API endpoint supports X-Auth-Token and bearer authentication.",
                    operationId = "raw1",
                    path = "/search/raw",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    queryParams = {
                            @OpenApiParam(name = "head", description = "If 'true' query only the head index, otherwise query all revisions in the main index."),
                    },
                    requestBody = @OpenApiRequestBody(
                            description = "Raw Elasticsearch query. For example: <br/><pre>{<br/>  \"query\":{<br/>    \"bool\":{<br/>      \"must\":{<br/>        \"multi_match\":{<br/>          \"query\":\"p4\"<br/>        }<br/>      },<br/>      \"filter\":{<br/>        \"term\":{<br/>          \"type\":\"change\"<br/>        }<br/>      }<br/>    }<br/>  },<br/>  \"size\":15,<br/>  \"from\":0,<br/>  \"sort\":[{<br/>    \"rev\":{<br/>      \"order\":\"desc\"<br/>    }<br/>  }]<br/>}</pre>",
                            content = {
                                    @OpenApiContent(from = String.class)
                            }),
                    tags = {"Raw search"},
                    responses = {
                            @OpenApiResponse(status = "200",
                                    description = "Returns search results as returned by Elasticsearch. For example:<br/><pre>{<br/>  \"took\": 174,<br/>  \"timed_out\": false,<br/>  \"_shards\": {<br/>    \"failed\": 0.0,<br/>    \"successful\": 1.0,<br/>    \"total\": 1.0,<br/>    \"skipped\": 0.0<br/>  },<br/>  \"hits\": {<br/>    \"total\": {<br/>      \"relation\": \"eq\",<br/>      \"value\": 847<br/>    },<br/>    \"hits\": [<br/>      {<br/>        \"_index\": \"perforce1\",<br/>        \"_id\": \"change-917081\",<br/>        \"_score\": null,<br/>        \"_source\": {<br/>          \"type\": \"change\",<br/>          \"change\": 917081,<br/>          \"date\": 1179756208000,<br/>          \"client\": \"jdoe-dev\",<br/>          \"user\": \"jdoe\",<br/>          \"restricted\": false,<br/>          \"description\": \"Add P4Perl 3.5943 sources to depot as basis for the first\nproductized version of P4Perl.\n<br/>" +
                                            "          \"depotFile\": \"//depot/main/p4-perl/...\",<br/>          \"indexDate\": 0<br/>        },<br/>        \"sort\": [<br/>          -9223372036854775808<br/>        ]<br/>      }, ......" +
                                            "    ],<br/>    \"max_score\": null<br/>  },<br/>  \"terminated_early\": false<br/>}</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }),
            @OpenApi(
                    summary = "Get results from stats index",
                    description = "Gets results using raw Elasticsearch query from stats index.<br/>" +
                    "All users, admins, and super users can perform a search.<br/>" +
                    "This API endpoint supports X-Auth-Token and bearer authentication.",
                    operationId = "stats1",
                    path = "/search/stats",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    requestBody = @OpenApiRequestBody(
                            description = "Raw Elasticsearch query. For example:<br/><pre>{<br/>  \"query\": {<br/>    \"match\": {<br/>      \"event\": \"P4_DOWNLOAD\"<br/>    }<br/>  }<br/>}</pre>",
                            content = {
                                    @OpenApiContent(from = String.class)
                            }),
                    tags = {"Raw search"},
                    responses = {
                            @OpenApiResponse(status = "200",
                                    description = "Returns search results as returned by Elasticsearch. For example:<br/><pre>{<br/>  \"took\": 9,<br/>  \"timed_out\": false,<br/>  \"_shards\": {<br/>    \"failed\": 0.0,<br/>    \"successful\": 2.0,<br/>    \"total\": 2.0,<br/>    \"skipped\": 0.0<br/>  },<br/>  \"hits\": {<br/>    \"total\": {<br/>      \"relation\": \"eq\",<br/>      \"value\": 3<br/>    },<br/>    \"hits\": [<br/>      {<br/>        \"_index\": \"perforce1-stats-2023-03\",<br/>        \"_id\": \"stats-df24f7a4-7b10-4ffd-9244-269a81e1692f\",<br/>        \"_score\": 0.2876821,<br/>        \"_source\": {<br/>          \"date\": 1678291446701,<br/>          \"repoType\": \"MAVEN\",<br/>          \"repoName\": \"sample-maven\",<br/>          \"event\": \"P4_DOWNLOAD\"<br/>        }<br/>      }, .... <br/>    ],<br/>    \"max_score\": 0.2876821<br/>  }<br/>}</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    })
            })
    public static void routes() {
        LOGGER.info("Loading RawSearchController.");
        // The {minor} segment lets one registration answer every v1.x path, such as
        // api/v1.4/search/raw.
        ApiBuilder.path("api/v1.{minor}/search", () -> {
            // Both routes require Role.USER_PLUS, which matches the documentation's statement that
            // users, admins and super users may search.
            ApiBuilder.post("raw", RawSearchController::raw, Role.USER_PLUS());
            ApiBuilder.post("stats", RawSearchController::stats, Role.USER_PLUS());
        });
    }

    /**
     * Execute a raw ElasticSearch query
     * @param ctx Javalin Context
     */
    public static void raw(Context ctx) throws HSException, HSQueryException {
        // Exception mapping: I/O and P4Java failures become a generic HSException, while
        // Elasticsearch errors and unparseable JSON bodies become HSRequestException, so a
        // malformed body is reported as a request problem rather than a server fault.
        try {
            String hits = rawElasticSearch(ctx);
            ctx.json(hits);
        } catch(IOException | P4JavaException e) {
            throw new HSException(e);
        } catch(ElasticsearchException | JsonpMappingException e) {
            throw new HSRequestException(e);
        } catch (HSQueryException qe) {
            throw new HSQueryException(qe);
        }

    }

    /**
     * Route /search/stats
     * @param ctx Javalin context
     * @throws HSException If other exceptions occur
     */
    public static void stats(Context ctx) throws HSException {
        // Unlike raw, an HSQueryException here is reported as HSRequestException, and P4Java
        // errors cannot occur because no permission lookup is made.
        try {
            String hits = statsElasticSearch(ctx);
            ctx.json(hits);
        } catch(IOException e) {
            throw new HSException(e);
        } catch(ElasticsearchException | HSQueryException e) {
            throw new HSRequestException(e);
        }
    }

    /**
     * Raw ElasticSearch search query
     * @param ctx Javalin Context
     * @return JSON string
     */
    private static String rawElasticSearch(Context ctx) throws JsonpMappingException, HSException, P4JavaException, HSQueryException, IOException {
        // The tenant decides both which cluster is searched and how the permission filter is
        // built.
        Tenant tenant = ValidateParams.getTenant(ctx);
        final String headStr = ctx.queryParam("head");
        // Only a case-insensitive "true" turns head filtering on; "TRUE" counts, but "1", "yes" or
        // a missing parameter all leave it off.
        boolean head = "true".equalsIgnoreCase(headStr);
        // Incoming raw query
        final String rawQuery = ctx.body();
        // Parse the incoming raw query
        SearchRequest.Builder tempRequestBuilder = new SearchRequest.Builder();
        // This first parse exists only to pull the inner query out; a body that is not valid
        // search-request JSON fails here with JsonpMappingException.
        tempRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));
        SearchRequest tempRequest = tempRequestBuilder.build();
        // Inner query in incoming raw query
        Query queryPart = tempRequest.query();
        // A body such as {"size":10} has no query to wrap in the permission filter, so it is
        // rejected rather than sent as an unfiltered match-all.
        if (queryPart == null) {
            throw new HSRequestException("No query found");
        }
        // Suggesters and global aggregations ignore the query, so the permission filter below cannot cut them
        if (tempRequest.suggest() != null
                || tempRequest.aggregations().values().stream().anyMatch(Aggregation::isGlobal)) {
            throw new HSRequestException("Suggest and global aggregations are not supported");
        }
        // The client's toString renders the query with a "Query: " type label in front of its
        // JSON; everything up to and including that label is cut off so only the query JSON
        // reaches the permission filter.
        String jsonQueryStr = StringUtils.substringAfter(queryPart.toString(),"Query: ");
        // Filter out restricted data
        ElasticPermissionFilter permissionFilter = getPermissions(ctx);
        // Combine the inner query with the permission filters
        BoolQuery.Builder queryWithFilters = permissionFilter.filter(tenant, jsonQueryStr);
        // The head term is added as a must clause beside the permission filters, so a document
        // must have head set to true as well as pass every filter.
        if (head) {

            Query headTerm = QueryBuilders.term(t->t.field("head").value(true));
            queryWithFilters.must(headTerm);
        }

        // Build new query with permission filters and boolean
        BoolQuery finalInnerQuery = queryWithFilters.build();
        // A fresh builder is used because the parsed request is immutable; the body is read into
        // it a second time so size, from, sort, aggregations and similar settings carry over.
        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        // Put all incoming parameters into the new request i.e. size, from etc
        searchRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));
        // Order matters here: query() must come after withJson so that the filtered query replaces
        // the body's original query; in the reverse order the unfiltered query from the body would
        // win.
        searchRequestBuilder.query(finalInnerQuery._toQuery());
        // The tenant's configured limit replaces any track_total_hits or terminate_after the
        // caller put in the body.
        final int trackTotalHits = SystemConfigurations.tenant(ctx).getTrackTotalHits();

        // Set the total hits
        searchRequestBuilder.trackTotalHits(t -> t.count(trackTotalHits));
        // With a limit of 10000, hits.total stops counting at 10000 and is then reported with
        // relation "gte", and each shard stops collecting after 10000 documents, so totals and
        // aggregations can reflect only part of the matches.
        searchRequestBuilder.terminateAfter((long) trackTotalHits);
        ElasticSearch es = new ElasticSearch(tenant);
        SearchResponse<Object> results = es.search(searchRequestBuilder);
        // The response is turned into a JSON string with a Jackson mapper so that the caller
        // receives the same structure Elasticsearch returns.
        return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
    }

    /**
     * Raw ElasticSearch query on stats index
     * @param ctx Javalin context
     * @return JSON string
     * @throws IOException If JSON mapping exceptions occur
     * @throws HSQueryException If invalid query
     * @throws HSException If other exceptions occur
     */
    private static String statsElasticSearch(Context ctx) throws IOException, HSQueryException, HSException {
        // The body is used as the whole search request; no permission filter or query check is
        // applied on this route.
        final String rawQuery = ctx.body();
        Tenant tenant = ValidateParams.getTenant(ctx);
        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));
        // Only these four fields are returned in each hit's _source, whatever _source setting the
        // body asked for.
        final String[] includeSource = new String[] {"repoName", "date", "repoType", "event"};
        SourceFilter sourceFilter = SourceFilter.of(s-> {
            return s.includes(Arrays.asList(includeSource));
        });
        SourceConfig config = SourceConfig.of(ss-> {
            return ss.filter(sourceFilter);
        });
        // Setting source after withJson replaces any _source setting from the body, in the same
        // way the raw route replaces the query.
        searchRequestBuilder.source(config);
        String baseIndex = SystemConfigurations.tenant(ctx).getIndex();
        // For a tenant whose base index is "main" the search runs against every index matching
        // "main-stats-*".
        String indexPattern = baseIndex + "-stats-*";
        ElasticSearch elasticSearch = new ElasticSearch(tenant, indexPattern);
        final SearchResponse<Object> results = elasticSearch.search(searchRequestBuilder);
        // Debug-level logging of the full response string is only evaluated into the message here;
        // the string is still built even when debug output is off.
        LOGGER.debug("Results: " + results.toString());
        return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
    }

}
