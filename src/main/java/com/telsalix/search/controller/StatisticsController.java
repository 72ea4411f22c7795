/*
 * Serves admin-only statistics endpoints under api/{ver}/stats. Two PUT handlers store StatsModel
 * records in a per-tenant, per-month statistics index. Two GET handlers report file-extension
 * counts or sizes grouped by category. Writes go from the request body through ValidateParams and
 * getIndex to StatisticsIndex.safeBulkIndex, and getIndex keeps one StatisticsIndex in a static
 * field that every request shares. Reads pass either the extension autocompleter or the shared
 * fileSizeStats to getMap, which builds the nested map returned in a ReturnModel.
 */
package com.telsalix.search.controller;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.dsl.autofill.AutoCompleteTerms;
import com.telsalix.search.dsl.autofill.AutoCompleter;
import com.telsalix.search.dsl.autofill.ExtFileSizeStats;
import com.telsalix.search.dsl.autofill.FileTypeStats;
import com.telsalix.search.elastic.StatisticsIndex;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.StatsModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;
import com.telsalix.search.types.Category;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsController.class);

    /**
     * Process-wide size statistics that getAssetSize hands to getMap; being public and static, it
     * is a single shared instance that other code can reach directly.
     */
    public static ExtFileSizeStats fileSizeStats = new ExtFileSizeStats();
    /**
     * Last index returned by getIndex, shared by all requests and tenants; it is replaced whenever
     * the computed name differs, so a new month or a request for another tenant swaps it.
     */
    private static StatisticsIndex index;

    @OpenApis(value = {
        @OpenApi(
            summary = "Update a single artifact in Elasticsearch",
            description = "Updates a single artifact in Elasticsearch. " +
                "The user must be a super or admin user." +
                "<br/>This API endpoint supports X-Auth-Token and bearer authentication",
            operationId = "statsSingle",
            path = "/stats/artifact",
            security = { @OpenApiSecurity(name = "ApiKeyAuth"),
                @OpenApiSecurity(name = "BearerAuth")
            },
            versions = { "v1", "v1.1", "v1.2", "v1.3", "v1.4" },
            methods = HttpMethod.PUT,
            requestBody = @OpenApiRequestBody(description = "StatsModel", content = {@OpenApiContent(from = StatsModel.class)}),
            tags = "Stats",
            responses = {@OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        ),
        @OpenApi(
            summary = "Bulk update multiple artifacts in Elasticsearch",
            description = "Bulk updates multiple artifacts in Elasticsearch. " +
                "The user must be a super or admin user." +
                "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
            operationId = "statsBulk",
            path = "/stats/bulk",
            security = { @OpenApiSecurity(name = "ApiKeyAuth"),
                @OpenApiSecurity(name = "BearerAuth")
            },
            versions = { "v1", "v1.1", "v1.2", "v1.3", "v1.4" },
            methods = HttpMethod.PUT,
            requestBody = @OpenApiRequestBody(description = "List of StatsModels", content = {@OpenApiContent(from = StatsModel.class)}),
            tags = "Stats",
            responses = {@OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        ),
        @OpenApi(
            summary = "Get asset statistics by category and file extension count.",
            description = "Get asset statistics by category and file extension count including sum per category and total.",
            operationId = "asset count",
            path = "/stats/asset/count",
            versions = { "v1.3", "v1.4" },
            methods = HttpMethod.GET,
            tags = "Stats",
            responses = {@OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        ),
        @OpenApi(
            summary = "Get asset statistics by category and file extension sizes in bytes.",
            description = "Get asset statistics by category and file extension in sizes including sum per category and total.",
            operationId = "asset size",
            path = "/stats/asset/size",
            versions = { "v1.3", "v1.4" },
            methods = HttpMethod.GET,
            tags = "Stats",
            responses = {@OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        )
    })

    public static void routes() {
        LOGGER.info("Loading StatisticsController.");
        // Routes nest under api/{ver}/stats, so a PUT to api/v1.4/stats/bulk reaches putBulk; each
        // of the four routes is limited to Role.ADMIN_PLUS.
        ApiBuilder.path("api/{ver}/stats", () -> {
            ApiBuilder.path("artifact", () -> ApiBuilder.put(StatisticsController::putArtifact, Role.ADMIN_PLUS()));
            ApiBuilder.path("bulk", () -> ApiBuilder.put(StatisticsController::putBulk, Role.ADMIN_PLUS()));
            ApiBuilder.path("asset/count", () -> ApiBuilder.get(StatisticsController::getAssetCount, Role.ADMIN_PLUS()));
            ApiBuilder.path("asset/size", () -> ApiBuilder.get(StatisticsController::getAssetSize, Role.ADMIN_PLUS()));
        });
    }

    /**
     * Parses one StatsModel from the body and sends it through the same bulk call putBulk uses, as
     * a one-element list; if parsing or indexing throws, no OK body is written.
     */
    public static void putArtifact(Context ctx) throws IOException, HSException {
        StatsModel stats = ValidateParams.getStatsModel(ctx);

        // the body carries no tenant: index it with the request's tenant, as putBulk does
        getIndex(ctx).safeBulkIndex(ValidateParams.getTenant(ctx), Arrays.asList(stats));

        ctx.json(ReturnModel.ok());
    }

    /**
     * Parses an array of StatsModel from the body and indexes all of them in one safeBulkIndex
     * call under the request's tenant.
     */
    public static void putBulk(Context ctx) throws IOException, HSException {
        StatsModel[] stats = ValidateParams.getStatsModelArray(ctx);

        StatisticsIndex index = getIndex(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        index.safeBulkIndex(tenant, Arrays.asList(stats));

        ctx.json(ReturnModel.ok());
    }

    /**
     * Builds the index name from the tenant's configured index, then "-stats", then the current
     * year and zero-padded month. For a tenant index named search, the result has the form
     * search-stats-<year>-<month>.
     */
    private static StatisticsIndex getIndex(Context ctx) throws IOException, HSException {
        Tenant tenant = ValidateParams.getTenant(ctx);

        String base = SystemConfigurations.tenant(tenant).getIndex() + "-stats";
        // A new SimpleDateFormat is made on every call and formats in the JVM default time zone,
        // so the month rolls over by the server clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        String date = format.format(new Date());

        String name = base + "-" + date;

        // reuse the cached index while its monthly name is unchanged
        StatisticsIndex cached = index;
        if (cached != null && name.equals(cached.getIndex())) {
            return cached;
        }

        // On the first call, a new month or a different tenant, a fresh StatisticsIndex is built
        // and stored for later requests, and the previous one is dropped from the field.
        cached = new StatisticsIndex(name);
        index = cached;

        return cached;
    }

    /**
     * Returns a map holding total (from typeStats.getTotal), sums (added up here) and categories.
     * Each category maps to {sum, types}, where types maps an extension to a count or a byte size
     * depending on the typeStats passed in.
     */
    private static Map<String, Object> getMap(FileTypeStats typeStats) {
        // Gathers every extension already listed under a category, so getOthers is given exactly
        // that set.
        Set<String> processed = new HashSet<>();
        // LinkedHashMap keeps categories in enum declaration order; the inner maps are HashMaps
        // with no fixed key order.
        Map<Category, Object> categories = new LinkedHashMap<>();
        long sums = 0;
        for (Category c : Category.values()) {
            Map<String, Object> data = new HashMap<>();
            long sum = typeStats.getCategoryCount(c);
            // Running total of category sums; for example, category sums of 3 and 5 plus 2 for
            // other types give sums 10.
            sums += sum;
            data.put("sum", sum);
            Map<String, Long> types = typeStats.getTypes(c);
            data.put("types", types);
            processed.addAll(types.keySet());
            categories.put(c, data);
        }

        // Add other, unknown types
        Map<String, Long> others = typeStats.getOthers(processed);
        Map<String, Object> data = new HashMap<>();
        // The sum for other types is added up here from its values rather than asked of typeStats;
        // an empty map gives 0.
        long otherTotal = others.values().stream().mapToLong(Long::longValue).sum();
        sums += otherTotal;
        data.put("sum", otherTotal);
        data.put("types", others);
        // Category.values() already includes UNKNOWN, so this put replaces the data the loop
        // stored for it, while the LinkedHashMap keeps that key in its first position.
        categories.put(Category.UNKNOWN, data);

        Map<String, Object> map = new HashMap<>();

        // total is taken as is from typeStats and reported next to sums; nothing here ties the two
        // values together.
        long total = typeStats.getTotal();
        map.put("total", total);
        map.put("sums", sums);
        map.put("categories", categories);

        return map;
    }

    /**
     * Reports per-extension counts from the extension autocompleter, which getMap accepts as a
     * FileTypeStats.
     */
    public static void getAssetCount(Context ctx) {
        AutoCompleter completer = AutoCompleteTerms.EXT.getCompleter();

        Map<String, Object> map = getMap(completer);

        ReturnModel.ok(map, ctx);
    }

    /**
     * Same report shape as getAssetCount, but the values come from the shared fileSizeStats, in
     * bytes.
     */
    public static void getAssetSize(Context ctx) {
        Map<String, Object> map = getMap(fileSizeStats);

        ReturnModel.ok(map, ctx);
    }
}
