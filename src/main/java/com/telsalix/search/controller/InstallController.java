package com.telsalix.search.controller;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.TenantConfiguration;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.FilterTypesModel;
import com.telsalix.search.model.IndexFilterModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.CertManager;
import com.telsalix.search.security.Role;
import com.telsalix.search.service.PerforceAuthService;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;
import static io.javalin.apibuilder.ApiBuilder.put;

/**
 * Setup of a tenant: the depot index filter, the file-type filter, the render service and the
 * Elasticsearch certificates. At start it installs the filters: the default index filter if none is set,
 * and the file-type filter merged with the types this build knows.
 */
public class InstallController {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallController.class);

    /**
     * Installs every tenant's index filter and file-type filter, retrying every service.startup-retry ms.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public static void waitFor() throws InterruptedException {
        PerforceAuthService.gate("Install", tenant -> {
            TenantConfiguration config = SystemConfigurations.tenant(tenant);
            IndexFilterModel indexFilter = config.getIndexFilter();
            config.setIndexFilter(indexFilter == null ? IndexFilterModel.loadDefault() : indexFilter);
            config.setTypeFilter(FilterTypesModel.merge(config.getTypeFilter()));
        });
    }

    /**
     * Registers the install routes.
     */
    @OpenApis({
            @OpenApi(summary = "Get the depot index filter", operationId = "getIndexFilter",
                    description = "Map lines of the depot paths to index (append /default for the default filter).",
                    path = "/install/filter/index", methods = HttpMethod.GET, versions = {"v1.4", "v1.5"},
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    tags = {"Install"}, responses = {@OpenApiResponse(status = "200",
                    content = {@OpenApiContent(from = IndexFilterModel.class)})}),
            @OpenApi(summary = "Set the depot index filter", operationId = "setIndexFilter",
                    description = "INCLUDE and EXCLUDE map lines only.",
                    path = "/install/filter/index", methods = HttpMethod.POST, versions = {"v1.4", "v1.5"},
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    requestBody = @OpenApiRequestBody(content = {@OpenApiContent(from = IndexFilterModel.class)}),
                    tags = {"Install"}, responses = {@OpenApiResponse(status = "200"), @OpenApiResponse(status = "400")}),
            @OpenApi(summary = "Get the file-type filter", operationId = "getTypesFilter",
                    description = "File types to index by category (append /default for the default filter).",
                    path = "/install/filter/types", methods = HttpMethod.GET, versions = {"v1.4", "v1.5"},
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    tags = {"Install"}, responses = {@OpenApiResponse(status = "200",
                    content = {@OpenApiContent(from = FilterTypesModel.class)})}),
            @OpenApi(summary = "Set the file-type filter", operationId = "setTypesFilter",
                    description = "Every category and type needs a defined state.",
                    path = "/install/filter/types", methods = HttpMethod.POST, versions = {"v1.4", "v1.5"},
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    requestBody = @OpenApiRequestBody(content = {@OpenApiContent(from = FilterTypesModel.class)}),
                    tags = {"Install"}, responses = {@OpenApiResponse(status = "200"), @OpenApiResponse(status = "400")}),
            @OpenApi(summary = "Set the render service, host or key", operationId = "setRender",
                    description = "PUT /install/render/{service|host|key} with the value as the body.",
                    path = "/install/render/service", methods = HttpMethod.PUT, versions = {"v1.4", "v1.5"},
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    tags = {"Install"}, responses = {@OpenApiResponse(status = "200")}),
            @OpenApi(summary = "Fetch the Elasticsearch certificates", operationId = "readCerts",
                    description = "Adds the untrusted certificates of the https Elasticsearch host to the pending list; "
                            + "POST /install/certs/trust trusts all pending certificates.",
                    path = "/install/certs", methods = HttpMethod.POST, versions = {"v1.4", "v1.5"},
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    tags = {"Install"}, responses = {@OpenApiResponse(status = "200")})
    })
    public static void routes() {
        LOGGER.info("Loading InstallController.");
        path("api/{ver}/install", () -> {
            path("filter/index", () -> {
                get(ctx -> ReturnModel.ok(SystemConfigurations.tenant(ctx).getIndexFilter(), ctx), Role.ADMIN_PLUS());
                post(InstallController::setIndexFilter, Role.ADMIN_PLUS());
                get("default", ctx -> ReturnModel.ok(IndexFilterModel.loadDefault(), ctx), Role.ADMIN_PLUS());
            });
            path("filter/types", () -> {
                get(ctx -> ReturnModel.ok(SystemConfigurations.tenant(ctx).getTypeFilter(), ctx), Role.ADMIN_PLUS());
                post(InstallController::setTypeFilter, Role.ADMIN_PLUS());
                get("default", ctx -> ReturnModel.ok(FilterTypesModel.generate(), ctx), Role.ADMIN_PLUS());
            });
            path("render", () -> {
                put("service", ctx -> {
                    SystemConfigurations.tenant(ctx).setRenderService(ctx.body());
                    ReturnModel.ok(ctx);
                }, Role.ADMIN_PLUS());
                put("host", ctx -> {
                    SystemConfigurations.tenant(ctx).setRenderHost(ctx.body());
                    ReturnModel.ok(ctx);
                }, Role.ADMIN_PLUS());
                put("key", ctx -> {
                    SystemConfigurations.tenant(ctx).setRenderKey(ctx.body());
                    ReturnModel.ok(ctx);
                }, Role.ADMIN_PLUS());
            });
            path("certs", () -> {
                post(InstallController::readCerts, Role.ADMIN_PLUS());
                post("trust", InstallController::trustCerts, Role.ADMIN_PLUS());
            });
        });
    }

    public static void setIndexFilter(Context ctx) throws IOException, HSException {
        SystemConfigurations.tenant(ctx).setIndexFilter(ValidateParams.getIndexFilterModel(ctx));
        ReturnModel.ok(ctx);
    }

    public static void setTypeFilter(Context ctx) throws IOException, HSException {
        SystemConfigurations.tenant(ctx).setTypeFilter(ValidateParams.getFilterTypesModel(ctx));
        ReturnModel.ok(ctx);
    }

    /**
     * Reads the certificates of the first Elasticsearch host into the pending list.
     */
    public static void readCerts(Context ctx) throws IOException, GeneralSecurityException, HSException {
        CertManager certs = CertManager.getInstance();
        certs.readCerts(ElasticSearch.getElasticUrl(), ElasticSearch.getElasticAuthorisation(ValidateParams.getTenant(ctx)));
        ReturnModel.ok(certs.listPendingCerts().keySet(), ctx);
    }

    /**
     * Trusts every pending certificate.
     */
    public static void trustCerts(Context ctx) throws GeneralSecurityException {
        CertManager.getInstance().trustAllCerts();
        ReturnModel.ok(CertManager.getInstance().getCerts().keySet(), ctx);
    }
}
