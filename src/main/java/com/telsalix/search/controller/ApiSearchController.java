/*
 * Exposes one POST endpoint that runs a caller-described search against the tenant's Elasticsearch
 * index and returns the raw search response. raw wraps rawSearch and sorts its failures into two
 * exception types. rawSearch reads a validated RawSearchFilter from the request body and builds a
 * SearchRequest: optional head-revision collapsing with a distinct-file count, hit tracking capped
 * by the tenant setting, sorts and paging. It then takes the query from the permission filter
 * inherited from AbstractController, drops the content field from each hit's _source, executes the
 * request, and serialises the response.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.FieldSort;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.aggregations.CardinalityAggregation;
import co.elastic.clients.elasticsearch._types.mapping.FieldType;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.FieldCollapse;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.SourceFilter;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.google.gson.JsonParseException;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSQueryException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API only methods used by Swarm
 */
public class ApiSearchController extends AbstractController {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApiSearchController.class);

	@OpenApi(
	        summary = "Raw search endpoint used by Swarm.",
	        description = "Fetches results using provided filters and parameters. Supports x-auth and bearer token. Users, admins and super users can search.",
	        operationId = "swarm",
	        path = "/search/raw",
	        security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
	        versions = { "v1"},
	        methods = HttpMethod.POST,
	        requestBody = @OpenApiRequestBody(description="RawSearchFilter", content = {@OpenApiContent(from = RawSearchFilter.class)}),
	        tags = {"Swarm search"},
	        responses = {
	                @OpenApiResponse(status = "200", description="Search results as returned by Elasticsearch."),
	                @OpenApiResponse(status = "401", content = { @OpenApiContent(from = ReturnModel.class) })
	        }
	    )
	public static void routes() {
		LOGGER.info("Loading ApiSearchController (v1).");
		// Must run inside a Javalin routing context; registers a single POST handler under
		// api/v1/search/raw for the roles returned by Role.USER_PLUS().
		ApiBuilder.path("api/v1/search/raw", () -> {
			ApiBuilder.post(ApiSearchController::raw, Role.USER_PLUS());
		});
	}

	/**
	 * I/O and P4Java failures become HSException, while failures from Elasticsearch, the query, or
	 * JSON parsing of the request become HSRequestException.
	 */
	private static void raw(final Context ctx) throws HSException {
		try {
			ctx.json(rawSearch(ctx));
		} catch (IOException | P4JavaException e) {
			throw new HSException(e);
		} catch (ElasticsearchException | HSQueryException | JsonParseException e) {
			throw new HSRequestException(e);
		}
	}

	private static String rawSearch(final Context ctx)
			throws P4JavaException, HSQueryException, IOException, HSException {
		// Parsing and validation of the request body happen here; every value used below comes
		// from the returned filter.
		RawSearchFilter filter = ValidateParams.getRawSearchFilter(ctx);
		String query = filter.getQuery();
		int size = filter.getSize();
		int from = filter.getFrom();
		List<SortOrderInfo> sortList = filter.getSortList();
		boolean headrev = filter.isHeadRev();
		String type = filter.getType();
		String collapseField = filter.getCollapseField();
		String aggsField = filter.getAggsField();
		// The tenant setting is used three ways below: as the exact hit-count limit, as the
		// per-shard terminateAfter limit, and as the cardinality precision threshold.
		int trackTotalHits = SystemConfigurations.tenant(ctx).getTrackTotalHits();
		SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
		// Collapsing applies only when headrev is set and the type is revision or asset. type is
		// dereferenced directly, so a null type with headrev true throws NullPointerException.
		if (headrev && (type.equals(ModelType.REVISION.getName()) || type.equals(ModelType.ASSET.getName()))) {
			FieldCollapse fieldCollapse = FieldCollapse.of(c -> c.field(collapseField));

			searchRequestBuilder.collapse(fieldCollapse);
			// Collapsing returns one hit per collapseField value but leaves the total hit count
			// unchanged, so a cardinality over depotFile.keyword, stored under the name aggsField,
			// estimates the number of distinct files.
			CardinalityAggregation cardinality = CardinalityAggregation.of(
					c -> c.field("depotFile.keyword").precisionThreshold(trackTotalHits));
			searchRequestBuilder.aggregations(aggsField, cardinality._toAggregation());
		}

		// Exact counting stops at this limit; with 10000, a query matching 25000 documents reports
		// a total of 10000 with relation gte.
		searchRequestBuilder.trackTotalHits(t -> t.count(trackTotalHits));
		// Each shard stops collecting after this many matching documents, so results and counts
		// past that point are cut off.
		searchRequestBuilder.terminateAfter((long) trackTotalHits);
		for (SortOrderInfo sortOrderInfo : sortList) {
			FieldSort.Builder sortBuilder = new FieldSort.Builder();
			sortBuilder.field(sortOrderInfo.getField());
			sortBuilder.order(sortOrderInfo.getOrder());
			String unmappedType = sortOrderInfo.getUnmappedType();
			// An empty unmappedType means no fallback type. Any other value must equal a FieldType
			// constant name exactly, or valueOf throws IllegalArgumentException, which raw does
			// not catch.
			if (!unmappedType.isEmpty()) {
				FieldType fieldType = FieldType.valueOf(sortOrderInfo.getUnmappedType());
				sortBuilder.unmappedType(fieldType);
			}
			// Sorts are appended in list order, so earlier entries take precedence and later ones
			// only break ties.
			searchRequestBuilder.sort(SortOptions.of(s ->
			        s.field(sortBuilder.build())
			    ));
		}

		// Offset paging; from 20 with size 10 returns the 21st through 30th hits.
		searchRequestBuilder.from(from);
		searchRequestBuilder.size(size);

		final Tenant tenant = ValidateParams.getTenant(ctx);
		// When permissions are not required, this filter is built from null.
		ElasticPermissionFilter permissionFilter = getPermissions(ctx);
		// The permission filter builds the bool query from the tenant and the user's query string,
		// and only what it returns is searched.
		BoolQuery.Builder queryBuilder = permissionFilter.filter(tenant, query);
		searchRequestBuilder.query(queryBuilder.build()._toQuery());
		// Source filtering keeps the content field out of each returned hit without affecting
		// whether it can be searched.
		SourceFilter sourceFilter = SourceFilter.of(s -> s.excludes("content"));
		SourceConfig config = SourceConfig.of(ss -> ss.filter(sourceFilter));
		searchRequestBuilder.source(config);

		final ElasticSearch elasticSearch = new ElasticSearch(tenant);
		SearchResponse<Object> results = elasticSearch.search(searchRequestBuilder);
		LOGGER.debug("Found (next) results: " + results.toString());
		// The typed response is serialised with a Jackson-backed JSON-P mapper, producing the same
		// shape Elasticsearch returns.
		return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
	}
}
