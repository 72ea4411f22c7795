/*
 * Serves the P4 Search query language and its autocomplete cache over HTTP. A DSL search lexes and
 * parses the query string with ANTLR, lets P4QueryListener build an Elasticsearch bool query, adds
 * the caller's permission filter, limits hit counting and collection to the tenant's
 * trackTotalHits, drops the content field from returned sources, and sends back Elasticsearch's
 * response as JSON. The autocomplete handlers map the {term} path segment to an AutoCompleter,
 * then read suggestions from it, fill it for every configured tenant, or clear it. Every route
 * requires Role.USER_PLUS(). A last route returns the tenant's default DSL query string.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.dsl.HSErrorListener;
import com.telsalix.search.dsl.P4QueryListener;
import com.telsalix.search.dsl.QueryLexer;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.autofill.AutoCompleteTerms;
import com.telsalix.search.dsl.autofill.AutoCompleter;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.put;

/**
 * This class defines the search controller for P4 Search.
 * <br/><br/>
 * This controller handles searching the Elasticsearch engine.
 *
 * @see ElasticSearch
 */
public class DslSearchController extends AbstractController {
   private static final Logger LOGGER = LoggerFactory.getLogger(DslSearchController.class);

   /**
    * Registers the search controller routes.
    */
   @OpenApis({@OpenApi(
           summary = "Get results for P4 Search DSL query",
           description = "Gets results using a P4 Search DSL query." +
                   "<br/>All users, admins, and super users can perform a search." +
                   "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
           operationId = "dsl1",
           path = "/search/dsl",
           security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
           versions = {"v1.3", "v1.4"},
           methods = HttpMethod.GET,
           queryParams = {
                   @OpenApiParam(name = "search", description = "The P4 Search DSL query URL encoded" ),
                   @OpenApiParam(name = "from", description = "Pagination from position", type = Integer.class),
                   @OpenApiParam(name = "size", description = "Pagination size", type = Integer.class)},
           tags = {"DSL"},
           responses = { @OpenApiResponse(status = "200",
                   description = "Returns search results as returned by Elasticsearch. For example:<br/>" +
                                 "<pre>{<br/>" +
                                 "  \"took\": 174,<br/>" +
                                 "  \"timed_out\": false,<br/>" +
                                 "  \"_shards\": {<br/>" +
                                 "    \"failed\": 0.0,<br/>" +
                                 "    \"successful\": 1.0,<br/>" +
                                 "    \"total\": 1.0,<br/>" +
                                 "    \"skipped\": 0.0<br/>" +
                                 "  },<br/>" +
                                 "  \"hits\": {<br/>" +
                                 "    \"total\": {<br/>" +
                                 "      \"relation\": \"eq\",<br/>" +
                                 "      \"value\": 847<br/>" +
                                 "    },<br/>" +
                                 "    \"hits\": [<br/>" +
                                 "      {<br/>" +
                                 "        \"_index\": \"perforce1\",<br/>" +
                                 "        \"_id\": \"change-917081\",<br/>" +
                                 "        \"_score\": null,<br/>" +
                                 "        \"_source\": {<br/>" +
                                 "          \"type\": \"change\",<br/>" +
                                 "          \"change\": 917081,<br/>" +
                                 "          \"date\": 1179756208000,<br/>" +
                                 "          \"client\": \"alice-ws-dev\",<br/>" +
                                 "          \"user\": \"alice\",<br/>" +
                                 "          \"restricted\": false,<br/>" +
                                 "          \"description\": \"Add P4Perl 3.5943 sources to depot as basis for the first\n" +
                                 "productized version of P4Perl.\n" + "<br/>" +
                                 "          \"depotFile\": \"//depot/main/p4-perl/...\",<br/>" +
                                 "          \"indexDate\": 0<br/>" +
                                 "        },<br/>" +
                                 "        \"sort\": [<br/>" +
                                 "          -9223372036854775808<br/>" +
                                 "        ]<br/>" +
                                 "      }, ...... " +
                                 "    ],<br/>" +
                                 "    \"max_score\": null<br/>" +
                                 "  },<br/>" +
                                 "  \"terminated_early\": false<br/>" +
                                 "}</pre>"),
                   @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)}),
                   @OpenApiResponse(status = "400", content = {@OpenApiContent(from = ReturnModel.class)},
                           description = "DSL parsing error or Elastic bad requests.")}
   ),

   @OpenApi(
           summary = "Get autocomplete suggestions for term values",
           description = "Gets a list of suggested values for use with the DSL." +
                   "<br/>All users, admins, and super users can use the autocomplete feature." +
                   "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
           operationId = "autocomplete",
           path = "/autocomplete/{term}",
           security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
           versions = {"v1.3", "v1.4"},
           methods = HttpMethod.GET,
           queryParams = {
                   @OpenApiParam(name = "prefix", description = "DSL value prefix", type = String.class),
                   @OpenApiParam(name = "size", description = "Autocomplete list size", type = Integer.class),
                   @OpenApiParam(name = "sort", description = "Sort order ('popular' or 'alpha')", type = String.class)},
           tags = {"DSL"},
           pathParams = {
                   @OpenApiParam(name = "term", required = true, description =
                           "DSL term for autocomplete values. For example, 'user'")},
           responses = { @OpenApiResponse(status = "200",
                   content = {@OpenApiContent(from = ReturnModel.class)},
                   description = "<pre>{<br/>" +
                           "  \"status\": {<br/>" +
                           "    \"code\": 200,<br/>" +
                           "    \"message\": \"OK\"<br/>" +
                           "  },<br/>" +
                           "  \"data\": [<br/>" +
                           "    \"Font\",<br/>" +
                           "    \"Circle\",<br/>" +
                           "    \"Electric blue\",<br/>" +
                           "    \"Pattern\",<br/>" +
                           "    \"Logo\",<br/>" +
                           "    \"Symbol\",<br/>" +
                           "    \"Graphics\",<br/>" +
                           "    \"Symmetry\",<br/>" +
                           "    \"Rectangle\",<br/>" +
                           "    \"Brand\"<br/>" +
                           "  ]<br/>" +
                           "}</pre>"),
                   @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)}),
                   @OpenApiResponse(status = "400", content = {@OpenApiContent(from = ReturnModel.class)},
                           description = "DSL term error or prefix limits.")}
   ),

   @OpenApi(
           summary = "Update autocomplete cache",
           description = "Queries Elasticsearch for DSL values and populates cache." +
                   "<br/>All users, admins, and super users can use the autocomplete feature." +
                   "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
           operationId = "populate",
           path = "/autocomplete/{term}",
           security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
           versions = {"v1.3", "v1.4"},
           methods = HttpMethod.PUT,
           tags = {"DSL"},
           pathParams = {@OpenApiParam(name = "term", required = true, description = "DSL term for autocomplete values. For example, 'user'")},
           responses = { @OpenApiResponse(status = "200",
                   content = {@OpenApiContent(from = ReturnModel.class)},
                   description = "OK"),
                   @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)}),
                   @OpenApiResponse(status = "400", content = {@OpenApiContent(from = ReturnModel.class)},
                            description = "DSL term error or prefix limits.")}
   ),

   @OpenApi(
           summary = "Delete autocomplete cache",
           description = "Deletes all cached DSL values for the specified term." +
                   "<br/>All users, admins, and super users can use the autocomplete feature." +
                   "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
           operationId = "clear",
           path = "/autocomplete/{term}",
           security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
           versions = {"v1.3", "v1.4"},
           methods = HttpMethod.DELETE,
           tags = {"DSL"},
           pathParams = {@OpenApiParam(name = "term", required = true, description = "DSL term for autocomplete values. For example, 'user'")},
           responses = { @OpenApiResponse(status = "200", description = "OK"),
                   @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)}),
                   @OpenApiResponse(status = "400", content = {@OpenApiContent(from = ReturnModel.class)},
                           description = "DSL term error or prefix limits.")}
   )})
   public static void routes() {
      LOGGER.info("Loading DslSearchController.");
      // Registers three route groups: api/{ver}/search/dsl, api/{ver}/autocomplete/{term}, and
      // api/{ver}/dsl/config/default-dsl-query.
      path("api/{ver}/search", () -> {
         get("dsl", DslSearchController::dsl, Role.USER_PLUS());
      });
      path("api/{ver}/autocomplete", () -> {
         get("{term}", DslSearchController::autoComplete, Role.USER_PLUS());
         // GET, PUT and DELETE share the same {term} path and are told apart only by the HTTP
         // method.
         put("{term}", DslSearchController::populate, Role.USER_PLUS());
         delete("{term}",DslSearchController::clear, Role.USER_PLUS());
      });

      // Returns the tenant's stored default query string rather than running a search.
      path("api/{ver}/dsl/config", () -> {
         get("default-dsl-query", DslSearchController::dslQuery, Role.USER_PLUS());
      });
   }

   /**
    * Search autocomplete values with the specified prefix.
    *
    * @param ctx context
    * @throws HSException general search exception
    * @throws P4JavaException P4Java exception
    */
   public static void autoComplete(Context ctx) throws HSException, P4JavaException {
      // get parameters
      String termStr = ValidateParams.getTerm(ctx);
      // Prefix, sort and size are read through ValidateParams, in the same way as the term above.
      String prefixStr = ValidateParams.getPrefix(ctx);
      String sortStr = ValidateParams.getSort(ctx);
      Integer size = ValidateParams.getSize(ctx);

      // get associated autocompleter
      AutoCompleteTerms term = AutoCompleteTerms.parse(termStr);
      // AutoCompleteTerms.parse chooses the completer from the term name. setPermission receives
      // the request context before either lookup runs.
      AutoCompleter completer = term.getCompleter();
      completer.setPermission(ctx);

      // get suggestions
      List<String> list;
      // Only a case-insensitive "popular" selects getPopular. Any other sort value, including
      // "alpha" or null, goes to getSuggested. For example, sort=Popular uses getPopular and
      // sort=alpha uses getSuggested.
      if ("popular".equalsIgnoreCase(sortStr)) {
         list = completer.getPopular(prefixStr, size);
      }
      else {
         list = completer.getSuggested(prefixStr, size);
      }
      // The list is returned as the data field of the ReturnModel envelope.
      ReturnModel.ok(list, ctx);
   }

   /**
    * Populates the autocomplete terms.
    *
    * @param ctx context
    * @throws HSException general search exception
    * @throws IOException IO exception
    * @throws HSIndexException index exception
    */
   public static void populate(Context ctx) throws HSException, IOException, HSIndexException {
      // get parameters
      String termStr = ValidateParams.getTerm(ctx);
      Tenant tenant = ValidateParams.getTenant(ctx);

      // get associated autocompleter
      AutoCompleteTerms term = AutoCompleteTerms.parse(termStr);
      // Uses the same term-to-completer mapping as autoComplete, so a term accepted there selects
      // the same completer here.
      AutoCompleter completer = term.getCompleter();
      // Every configured tenant from SystemConfigurations.getTenantList is passed in one array.
      // toArray(new Tenant[0]) sizes the array to the list. The completer returns the count it
      // reports as populated.
      long total = completer.populate(SystemConfigurations.getTenantList().toArray(new Tenant[0]));
      // Wrapped in a map so the response data is a JSON object, for example {"total": 42}.
      Map<String, Object> map = new HashMap<>();
      map.put("total", total);
      ReturnModel.ok(map, ctx);
   }

   /**
    * Clears the autocomplete terms.
    *
    * @param ctx context
    * @throws HSRequestException request exception
    * @throws HSElasticException Elastic exception
    * @throws IOException IO exception
    * @throws HSIndexException index exception
    */
   public static void clear(Context ctx) throws HSRequestException, HSElasticException, IOException, HSIndexException {
      // get parameters
      String termStr = ValidateParams.getTerm(ctx);

      // clear the autocomplete terms
      AutoCompleteTerms term = AutoCompleteTerms.parse(termStr);
      AutoCompleter completer = term.getCompleter();
      // clear receives no tenant or context, so the completer alone decides which cached values
      // are removed.
      completer.clear();
      ReturnModel.ok(ctx);
   }

   /**
    * Search the available document metadata
    *
    * @param ctx context
    * @throws HSException Generic search exception
    */
   public static void dsl(Context ctx) throws HSException {
      // Pagination values are read along with the query string, before any parsing.
      String search = ValidateParams.getSearch(ctx);
      int from = ValidateParams.getFrom(ctx);
      int size = ValidateParams.getSize(ctx);
      // The query is parsed before any Elasticsearch work. A malformed query surfaces as
      // HSRequestException from buildQueryListener, and nothing is sent to Elasticsearch.
      P4QueryListener listener = buildQueryListener(search);
      BoolQuery.Builder queryBuilder = listener.getQueryBuilder();

      // check user permissions
      addProtections(ctx, queryBuilder);

      // update the search request with the query
      SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
      // build() is called only after addProtections has changed the builder, so the query sent to
      // Elasticsearch carries the parsed clauses and the permission filter together.
      searchRequestBuilder.query(queryBuilder.build()._toQuery());

      // set track total hits
      int trackTotalHits = SystemConfigurations.tenant(ctx).getTrackTotalHits();
      // One tenant value caps both counting and collection. trackTotalHits counts hits accurately
      // only up to that number, and terminateAfter stops each shard after collecting that many
      // documents. With 10000, a match set of 20000 reports a total of at most 10000.
      searchRequestBuilder.trackTotalHits(t -> t.count(trackTotalHits));
      searchRequestBuilder.terminateAfter((long) trackTotalHits);

      // turn off result content property for results
      searchRequestBuilder.source(s -> s.filter(f -> f.excludes("content")));
      // from is the offset and size is the page length, so from=20 and size=10 ask for hits 21 to
      // 30.
      searchRequestBuilder.from(from);
      searchRequestBuilder.size(size);

      // execute the search
      try {
         // The tenant is resolved inside the try, but only IOException is caught, so an
         // HSException from getTenant or the search passes through unchanged.
         Tenant tenant = ValidateParams.getTenant(ctx);
         ElasticSearch es = new ElasticSearch(tenant);
         // The request builder is handed over unbuilt, together with the tenant-specific
         // ElasticSearch instance.
         SearchResponse<Object> results = es.search(searchRequestBuilder);
         // The typed response is serialised to a JSON string with a Jackson mapper and sent with
         // ctx.json instead of ReturnModel.ok. The body therefore follows Elasticsearch's response
         // layout, not the status/data envelope.
         String hits = JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
         ctx.json(hits);
      }
      catch (IOException e) {
         // The IOException is logged, then rethrown as HSElasticException with the IOException as
         // its cause.
         LOGGER.error("Elastic IOException: " + e.getLocalizedMessage());
         throw new HSElasticException(e);
      }
   }

   /**
    * Returns the tenant's default DSL query.
    *
    * @param ctx context
    * @throws HSException general exception
    */
   public static void dslQuery(Context ctx) throws HSException {
      // Read from the request's tenant configuration and returned in the ReturnModel data field.
      String value = SystemConfigurations.tenant(ctx).getDefaultDslQuery();
      ReturnModel.ok(value, ctx);
   }

   /**
    * Builds the query listener from the specified query string
    *
    * @param dsl dsl string
    * @return P4Query Query listener
    * @throws HSRequestException Generic search exception
    */
   public static P4QueryListener buildQueryListener(String dsl) throws HSRequestException {
      // Any exception raised while lexing, parsing or walking the tree is logged and rethrown as
      // HSRequestException, so callers see a single exception type for bad queries.
      try {
         QueryLexer lexer = new QueryLexer(CharStreams.fromString(dsl));
         // ANTLR's default listeners are removed from both the lexer and the parser, and replaced
         // with HSErrorListener.INSTANCE, so syntax errors go only through that listener.
         lexer.removeErrorListeners();
         lexer.addErrorListener(HSErrorListener.INSTANCE);
         // The token stream pulls tokens from the lexer on demand while the parser reads them.
         CommonTokenStream tokens = new CommonTokenStream(lexer);
         QueryParser parser = new QueryParser(tokens);
         parser.removeErrorListeners();
         parser.addErrorListener(HSErrorListener.INSTANCE);
         P4QueryListener listener = new P4QueryListener();
         // Because the listener is attached as a parse listener, its callbacks fire while
         // parser.query() builds the tree. enterRule on the returned root context then calls the
         // listener's entry method for the query rule.
         parser.addParseListener(listener);
         parser.query().enterRule(listener); // walk tree
         // The caller reads the finished bool query from this listener through getQueryBuilder.
         return listener;
      }
      catch (Exception e) {
         LOGGER.error("DSL Exception: " + e.getLocalizedMessage());
         throw new HSRequestException(e);
      }
   }

   /**
    * Updates the bool query with user permissions for the specified tenant
    *
    * @param ctx context
    * @param queryBuilder bool query
    * @throws HSUnauthorized no permissions
    */
   private static void addProtections(Context ctx, BoolQuery.Builder queryBuilder) throws HSUnauthorized {
      try {
         // getPermissions is inherited from AbstractController. filterPermissions then receives
         // the tenant and the shared builder, and adds the user's restrictions to that builder.
         Tenant tenant = ValidateParams.getTenant(ctx);
         ElasticPermissionFilter permissionFilter = getPermissions(ctx);
         permissionFilter.filterPermissions(tenant, queryBuilder);
      }
      catch (HSException | P4JavaException e) {
         // Any HSException or P4JavaException while resolving the tenant or the permissions
         // becomes HSUnauthorized. dsl does not catch it, so a failed permission lookup stops the
         // search instead of running it without a filter.
         LOGGER.error("Error adding permission filter: " + e.getLocalizedMessage());
         throw new HSUnauthorized(e);
      }
   }
}
