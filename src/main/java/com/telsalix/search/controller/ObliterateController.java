/*
 * Registers a POST endpoint that turns an obliterate request into a list of every depot revision
 * it covers and removes those revisions from the tenant's Elasticsearch index. The obliterate
 * method reads the tenant and purge model from the request, builds file specs from the client
 * working directory and quoted arguments, then opens a per-request Perforce connection. On that
 * connection the named client becomes current, the specs are mapped to depot specs, and all
 * revisions are listed and filtered to valid entries. purgeAll then deletes asset, content and
 * revision documents and adjusts head state for the same list.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.PurgeRequestModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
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

public class ObliterateController extends AbstractController {

    /**
     * The constant LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ObliterateController.class);

    /**
     * The ObliterateController routes.
     */
    @OpenApi(
            summary = "Remove files and their history permanently from Elasticsearch",
            description = "Executes only when the p4 obliterate command is invoked by the server-side extension.<br/>" +
                    "The user must be a super or admin user to obliterate one or more files.<br/>" +
                    "This API endpoint supports X-Auth-Token and bearer authentication.",
            operationId = "obliterate",
            path = "/obliterate",
            security = {
                    @OpenApiSecurity(name = "ApiKeyAuth"),
                    @OpenApiSecurity(name = "BearerAuth")
            },
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.POST,
            requestBody = @OpenApiRequestBody(
                    description = "PurgeRequestModel",
                    content = { @OpenApiContent(from = PurgeRequestModel.class)}
            ),
            tags = "Obliterate",
            responses = {
                    @OpenApiResponse(
                            status = "200",
                            content = {@OpenApiContent(from = ReturnModel.class)}
                    ),
                    @OpenApiResponse(
                            status = "401",
                            content = {@OpenApiContent(from = ReturnModel.class)}
                    )
            }
    )
    public static void routes() {
        LOGGER.info("Loading ObliterateController.");
        // The {ver} segment lets one route serve every version listed in the OpenAPI annotation,
        // and access is limited to the roles returned by Role.ADMIN_PLUS().
        ApiBuilder.path("api/{ver}/obliterate", () -> ApiBuilder.post(ObliterateController::obliterate, Role.ADMIN_PLUS()));
    }

    /**
     * Remove files and their history permanently from Elasticsearch
     *
     * @param ctx Javalin context
     * @throws IOException   on error
     * @throws HSException   on error
     * @throws P4JavaException on error
     */
    public static void obliterate(final Context ctx)
            throws IOException, HSException, P4JavaException {
        Tenant tenant = ValidateParams.getTenant(ctx);
        PurgeRequestModel model = ValidateParams.getPurgeRequestModel(ctx);
        LOGGER.info(model.toJson());
        // The specs are built from the caller's working directory and quoted arguments before any
        // server connection is opened.
        List<IFileSpec> fileSpecs = P4JavaHelper.getDepotFileSpecs(model.getClientcwd(), model.getArgsQuoted());
        // Try-with-resources closes the connection even when a lookup or purge step throws, in
        // which case the OK response below is never sent.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            IClient client = p4.getClient(model.getClient());
            // The named client is made current before the following lookups so that they are
            // resolved through that client.
            p4.setCurrentClient(client);
            List<IFileSpec> depotFileSpecs = P4JavaHelper.getSpecsForWindows(client, fileSpecs);
            GetDepotFilesOptions opts = new GetDepotFilesOptions();
            // With all revisions requested, each revision of a matched file is returned, not only
            // the head, so every revision's documents are purged.
            opts.setAllRevs(true);
            List<IFileSpec> purgeFiles = p4.getDepotFiles(depotFileSpecs, opts);
            // getValidFileSpecs keeps only entries that describe a file and drops status or error
            // entries, such as one for a path with no matches; an empty result is still passed on
            // to the purge.
            purgeFiles = FileSpecBuilder.getValidFileSpecs(purgeFiles);
            purgeAll(tenant, purgeFiles);
        }
        // Reached only after the purge and head adjustment complete without an exception.
        ReturnModel.ok(ctx);
    }

    /**
     * Purge all matching files from Elasticsearch.
     *
     * @param tenant   database
     * @param purgeList files to purge.
     * @throws IOException   on error
     * @throws HSException   on error
     */
    private static void purgeAll(Tenant tenant, List<IFileSpec> purgeList) throws IOException, HSException {
        ElasticSearch elasticSearch = new ElasticSearch(tenant);
        // Head adjustment runs after the purge, so it works on an index from which the listed
        // revisions have already been removed.
        elasticSearch.bulkPurgeAll(purgeList, ModelType.ASSET, ModelType.CONTENT, ModelType.REVISION);
        elasticSearch.bulkAdjustHead(purgeList, ModelType.ASSET, ModelType.CONTENT, ModelType.REVISION);
    }

}
