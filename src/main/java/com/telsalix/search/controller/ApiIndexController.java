/*
 * Serves the admin-only HTTP API that drives search indexing for a tenant and that inspects or
 * removes Elasticsearch aliases. routes() binds each handler under api/{ver}/index or
 * api/{ver}/admin, and a before filter on the index paths checks readiness and the Elasticsearch
 * link first. Handlers resolve the tenant from the request through ValidateParams. They then
 * either build a task and send it to a PerforceAlias queue for the indexer pools to run later, or
 * call ElasticSearch or the Elasticsearch client directly and finish within the request. Status
 * endpoints read shared process-wide state: the QueueID queues, the IndexProgress counters and the
 * two pool singletons.
 */
package com.telsalix.search.controller;

import static io.javalin.apibuilder.ApiBuilder.before;
import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.patch;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;
import static io.javalin.apibuilder.ApiBuilder.put;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch.cat.AliasesResponse;
import co.elastic.clients.elasticsearch.cat.IndicesRequest;
import co.elastic.clients.elasticsearch.cat.IndicesResponse;
import co.elastic.clients.elasticsearch.cat.aliases.AliasesRecord;
import co.elastic.clients.elasticsearch.cat.indices.IndicesRecord;
import co.elastic.clients.elasticsearch.ilm.DeleteLifecycleResponse;
import co.elastic.clients.elasticsearch.ilm.GetLifecycleResponse;
import co.elastic.clients.elasticsearch.indices.DeleteIndexResponse;
import co.elastic.clients.elasticsearch.indices.DeleteIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.GetIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.get_index_template.IndexTemplateItem;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetUsersOptions;
import com.telsalix.search.Main;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.IndexHelper;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.indexer.IndexProgress;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.PerforceIndexer;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.indexer.changes.AssetTask;
import com.telsalix.search.indexer.changes.BGIndexerPool;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.changes.ChangeIndexerPool;
import com.telsalix.search.indexer.changes.IndexRequestModel;
import com.telsalix.search.indexer.changes.RevisionIndexTask;
import com.telsalix.search.indexer.users.UserIndexTask;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.IndexInfoModel;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.RevisionRequestModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.ListChangesHelper;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import jakarta.jms.JMSException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members and keeps no per-request state, so concurrent requests share nothing
 * here beyond the singletons and queues the handlers reach. routes() relies on the ApiBuilder
 * static methods, which must be called inside a Javalin routes block during app setup.
 */
public class ApiIndexController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiIndexController.class);

    /**
     * These annotations only describe the endpoints for the generated OpenAPI document; the real
     * bindings are made in routes(). A change to a path, method or version therefore has to be
     * made in both places. The documented paths leave out the api/{ver} prefix that routes() adds.
     */
    @OpenApis({
    @OpenApi(
        summary = "Index changes",
        description = "Indexes changes in the P4 Server by creating a thread pool of specified number of threads. <br/>" +
            "Displays the total number of changes found from newest to oldest.<br/>" +
            "This API endpoint supports X-Auth-Token authentication.",
        operationId = "index01",
        path = "/index/changes",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.POST,
        tags = "Index",
        requestBody = @OpenApiRequestBody(
            description = "All fields are optional," +
                "<br/><br/><pre><ul>" +
                "<li><b>depotFile:</b> depot path to index, defaults to //...</li><br/>" +
                "<li><b>from:</b> P4 Server change number</li><br/>" +
                "<li><b>to:</b> P4 Server change number</li><br/>" +
                "<li><b>user:</b> P4 Server user</li><br/>" +
                "<li><b>force:</b> determines whether existing indexed changes are re-indexed.<br/><br/>" +
                "<ul>" +
                "<li>false: skips changes that have already been indexed, defaults to false</li><br/>" +
                "<li>true: will update existing changes</li>" +
                "</li></ul></pre>",
            content = @OpenApiContent(from = IndexRequestModel.class)),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Returns number of changes to be indexed. For example:<br/><pre>{<br/>" +
                "  \"status\": {<br/>" +
                "    \"code\": 200,<br/>" +
                "    \"message\": \"OK\"<br/>" +
                "  },<br/>" +
                "  \"data\": [<br/>" +
                "    {<br/>" +
                "      \"size\": 256<br/>" +
                "    }<br/>" +
                "  [<br/>" +
                "}</pre>"),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Create a new index or update an existing index for a specific change",
        description = "Creates a new index if one does not already exist or update an existing index for a specific P4 Server change number.<br/>" +
            "This API endpoint supports X-Auth-Token authentication.",
        operationId = "index02",
        path = "/index/change/{change}",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.GET,
        tags = "Index",
        pathParams = @OpenApiParam(name = "change", description = "P4 Server change number to be indexed", required = true),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class)
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Update ChangeModel for a specific change",
        description = "Updates ChangeModel for a specific P4 Server change number.",
        path = "/index/change/spec/{change}",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.PUT,
        tags = "Index",
        pathParams = @OpenApiParam(name = "change", description = "P4 Server change number to be indexed", required = true),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class)
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Partial update to ChangeModel for a specific change",
        description = "Partially updates ChangeModel for a specific P4 Server change number. <br/>" +
            "For example, if change description or restricted flag is edited by the owner of the change, " +
            "then using this endpoint the user can reindex the changed fields.",
        path = "/index/change/spec/{change}",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.PATCH,
        tags = "Index",
        pathParams = @OpenApiParam(name = "change", description = "P4 Server change number to be indexed", required = true),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class)
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Delete ChangeModel for a specific change",
        description = "Deletes ChangeModel for a specific P4 Server change number.",
        path = "/index/change/spec/{change}",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.DELETE,
        tags = "Index",
        pathParams = @OpenApiParam(name = "change", description = "P4 Server change number to be indexed", required = true),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class)
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "View indexing estimate",
        description = "This API endpoint supports X-Auth-Token authentication.<br/>" +
            "Provides a preview about the following:<br/>" +
            "- The total number of files to be indexed.<br/>" +
            "- The total size of the files to be indexed in bytes.<br/>" +
            "- The latency from the P4 Server in milliseconds.<br/>" +
            "- The time taken for generating the indexes in seconds.",
        operationId = "index09",
        path = "/index/estimate",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.POST,
        tags = "Index preview",
        requestBody = @OpenApiRequestBody(description = "Parameters for indexing.", content = @OpenApiContent(from = IndexRequestModel.class)),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Example: <br/><br/><pre>{<br/>" +
                "  \"status\": {<br/>" +
                "    \"code\": 200,<br/>" +
                "    \"message\": \"OK\"<br/>" +
                "  },<br/>" +
                "  \"data\": {<br/>" +
                "    \"fileCount\": 2357,<br/>" +
                "    \"totalSize\": 134050945,<br/>" +
                "    \"latency\": 6.35,<br/>" +
                "    \"estimate\": 430.60342<br/>" +
                "  }<br/>" +
                "}</pre>"
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Get indexing progress",
        description = "Returns the number of changes that have been processed compared to the total number of changes. <br/>" +
            "This API endpoint supports X-Auth-Token authentication.",
        operationId = "index10",
        path = "/index/progress",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.GET,
        tags = "Index progress",
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Returns number of processed changes out of total changes. Example: <br/><pre>{" +
                "  \"status\": {<br/>" +
                "    \"code\": 200,<br/>" +
                "    \"message\": \"OK\"<br/>" +
                "  },<br/>" +
                "  \"data\": {<br/>" +
                "    \"progress\": \"308:3179\",<br/>" +
                "    \"RenderQueue\": 0,<br/>" +
                "    \"IndexQueue\": 554<br/>" +
                "  }<br/>" +
                "}</pre>"
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Get thread status",
        description = "Returns details for of each of the running threads while indexing is in progress.<br/>" +
            "This API endpoint supports X-Auth-Token authentication.",
        operationId = "index11",
        path = "/index/status",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.GET,
        tags = "Index progress",
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = IndexStats.class),
            description = "Returns the number of processed changes out of total changes. Example: <br/><pre>{" +
                "  \"status\": {<br/>" +
                "    \"code\": 200,<br/>" +
                "    \"message\": \"OK\"<br/>" +
                "  },<br/>" +
                "  \"data\": {<br/>" +
                "    \"thread-status\": [<br/>" +
                "      {<br/>" +
                "        \"taskID\": \"change-917300\",<br/>" +
                "        \"state\": \"STARTED\",<br/>" +
                "        \"time\": \"Mar 1, 2023, 3:04:50 PM\",<br/>" +
                "        \"duration\": 0<br/>" +
                "      }<br/>" +
                "\t]<br/>" +
                "  }<br/>" +
                "}</pre>"
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Get completed threads",
        description = "Returns details for of each of the completed threads while indexing is in progress.<br/>" +
            "This API endpoint supports X-Auth-Token authentication.",
        path = "/index/completed",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.GET,
        tags = "Index progress",
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Displays details of each in progress thread. For example: <br/><pre>{<br/>" +
                "  \"status\": {<br/>" +
                "    \"code\": 200,<br/>" +
                "    \"message\": \"OK\"<br/>" +
                "  },<br/>" +
                "  \"data\": [<br/>" +
                "    {<br/>" +
                "      \"thread-status\": [<br/>" +
                "        {<br/>" +
                "          \"taskID\": \"change-917326\",<br/>" +
                "          \"state\": \"COMPLETED\",<br/>" +
                "          \"time\": \"Apr 7, 2020 11:12:52 AM\",<br/>" +
                "          \"duration\": 93<br/>" +
                "        },<br/>" +
                "        ...<br/>" +
                "      ]<br/>" +
                "    }<br/>" +
                "  [<br/>" +
                "}</pre>"
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Reset thread pool",
        description = "Shutdown pool if it exists and create a new thread pool.<br/>" +
            "This API endpoint supports X-Auth-Token authentication.",
        operationId = "index13",
        path = "/index/reset",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.GET,
        tags = "Index progress",
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Shuts down thread pool if it exists and create a new thread pool."
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Clear index queue",
        description = "Removes all tasks and clears index queue. The queue becomes empty after this call is executed. <br/>" +
            "This API endpoint supports X-Auth-Token authentication.",
        operationId = "index14",
        path = "/index/clear",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.GET,
        tags = "Index progress",
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Removes all tasks and clears index queue."
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Update an AssetModel for a specific revision",
        description = "Updates an AssetModel for a specific revision using IndexQueue to control the right process order.<br/>" +
            "If no revision is specified, then the head revision is updated.",
        path = "/index/asset",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.PATCH,
        tags = "Index asset",
        requestBody = @OpenApiRequestBody(
            description = "Payload received from 'p4 attribute' command.",
            content = @OpenApiContent(from = AssetRequestModel.class)
        ),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Adds an AssetTask to queue and returns OK."
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Delete an AssetModel for a specific revision",
        deprecated = true,
        description = "Deletes an AssetModel for a specific revision.<br/>" +
            "If no revision is specified, then the head revision is deleted.",
        path = "/index/asset",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.DELETE,
        tags = "Index asset",
        requestBody = @OpenApiRequestBody(
            description = "Payload received from 'p4 delete' command.",
            content = @OpenApiContent(from = AssetRequestModel.class)
        ),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Deletes and re-indexes if necessary."
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Create or Update the Index for a single Perforce file revision",
        description = "Updates Elastic models for Content/Asset/Revision models for a Perforce file revision.<br/>" +
            "This API endpoint supports X-Auth-Token or bearer token authentication (admin or greater).",
        path = "/index/revision",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1.3", "v1.4"},
        methods = HttpMethod.POST,
        tags = "Index file revision",
        requestBody = @OpenApiRequestBody(
            description = "Json model for depotPath and revision.",
            content = @OpenApiContent(from = RevisionRequestModel.class)
        ),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Indexes a single file revision, overwriting if necessary."
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Compact journals",
        description = "Rotate and re-balance the Journals.",
        path = "/index/journal/compact",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1.4"},
        methods = HttpMethod.GET,
        tags = "Journal compact",
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class),
            description = "Compact journal."
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Lists all existing aliases.",
        description = "Lists all aliases currently existing on Elasticsearch instance.",
        path = "/admin/aliases",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1.4"},
        methods = HttpMethod.GET,
        tags = "Index Admin",
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class)
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Lists indices, template and policy associated with an alias.",
        description = "Lists indices, template and policy associated with an alias.",
        path = "/admin/aliases/{esAlias}",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1.4"},
        methods = HttpMethod.GET,
        tags = "Index Admin",
        pathParams = @OpenApiParam(name = "esAlias", description = "Alias name to look up indices, template and policy.", required = true),
        responses = {
        @OpenApiResponse(
            status = "200",
            content = @OpenApiContent(from = ReturnModel.class)
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    ),
    @OpenApi(
        summary = "Deletes indices, template and policy associated with an alias.",
        description = "Deletes indices, alias, template and policy associated with an index alias. E.g. index-perforce1-000001, template-perforce1, policy-perforce1, etc.",
        path = "/admin/aliases/{esAlias}",
        security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
        versions = {"v1.4"},
        methods = HttpMethod.DELETE,
        tags = "Index Admin",
        pathParams = @OpenApiParam(name = "esAlias", description = "Index alias to delete. All associated indices, template and policy will be deleted.", required = true),
        responses = {
        @OpenApiResponse(
            status = "204",
            content = @OpenApiContent(from = ReturnModel.class)
        ),
        @OpenApiResponse(
            status = "401",
            content = @OpenApiContent(from = ReturnModel.class)
        )
        }
    )
    })
    public static void routes() {
        LOGGER.info("Loading ApiIndexController.");

        // Every route under this prefix runs beforeFilter before its handler. Each route here
        // passes Role.ADMIN_PLUS() as its route roles.
        path("api/{ver}/index", () -> {
            before(ApiIndexController::beforeFilter);

            // Bulk indexing is sent to the background queue (see indexChanges), which keeps it
            // apart from the single-change, revision, user and asset requests that use the
            // foreground index queue.
            path("changes", () -> post(ApiIndexController::indexChanges, Role.ADMIN_PLUS()));

            path("users", () -> post(ApiIndexController::users, Role.ADMIN_PLUS()));

            path("revision", () -> post(ApiIndexController::indexRevision, Role.ADMIN_PLUS()));

            // GET on change/{change} only enqueues work. The three verbs on spec/{change} act on
            // the search index synchronously, within the request.
            path("change", () -> {
                path("{change}", () -> get(ApiIndexController::indexChange, Role.ADMIN_PLUS()));
                path("spec/{change}", () -> {
                    put(ApiIndexController::updateChange, Role.ADMIN_PLUS());
                    patch(ApiIndexController::patchChange, Role.ADMIN_PLUS());
                    delete(ApiIndexController::deleteChange, Role.ADMIN_PLUS());
                });
            });

            // Journal compaction is a plain GET with no body; see jnlCompact for how it walks the
            // queues.
            path("journal", () -> path("compact", () -> get(ApiIndexController::jnlCompact, Role.ADMIN_PLUS())));

            path("estimate", () -> post(ApiIndexController::estimate, Role.ADMIN_PLUS()));

            path("progress", () -> get(ApiIndexController::progress, Role.ADMIN_PLUS()));

            path("status", () -> get(ApiIndexController::status, Role.ADMIN_PLUS()));

            path("completed", () -> get(ApiIndexController::completed, Role.ADMIN_PLUS()));

            path("reset", () -> get(ApiIndexController::reset, Role.ADMIN_PLUS()));

            path("clear", () -> get(ApiIndexController::clear, Role.ADMIN_PLUS()));

            // PATCH queues an AssetTask while DELETE purges revisions directly, so the two verbs
            // on the same path differ in when their effect lands.
            path("asset", () -> {
                patch(ApiIndexController::patchAsset, Role.ADMIN_PLUS());
                delete(ApiIndexController::deleteAsset, Role.ADMIN_PLUS());
            });
        });

        // The admin routes sit outside the index prefix, so beforeFilter does not run for them:
        // there is no readiness check, no thread rename and no Elasticsearch refresh before these
        // handlers.
        path("api/{ver}/admin", () -> {
            path("aliases", () -> get(ApiIndexController::getAliases, Role.ADMIN_PLUS()));

            // GET and DELETE on aliases/{esAlias} are bound in two separate path blocks. Javalin
            // keys handlers by method and path, so the two do not clash.
            path("aliases/{esAlias}", () -> get(ApiIndexController::getAlias, Role.ADMIN_PLUS()));

            path("aliases/{esAlias}", () -> delete(ApiIndexController::deleteAlias, Role.ADMIN_PLUS()));
        });
    }

    /**
     * Runs before every index handler. It tags the worker thread with the tenant, rejects the
     * request with HSResourceException until Main reports the service ready, and tries one refresh
     * when the tenant's Elasticsearch client is not up. The tenant is resolved before the
     * readiness check, so an invalid tenant fails with whatever ValidateParams throws, even while
     * the service is still starting.
     */
    private static void beforeFilter(final Context ctx) throws HSException {
        Tenant tenant = ValidateParams.getTenant(ctx);
        final long id = Thread.currentThread().getId();
        // Example: thread id 42 serving tenant t1 becomes javalin-42-t1. The name is set again on
        // every request because server threads are pooled and one thread serves many tenants over
        // time.
        Thread.currentThread().setName("javalin-" + id + "-" + tenant.getTenantID());
        if (!Main.isReady()) {
            throw new HSResourceException("P4Search is not ready!");
        }
        // A healthy client skips the refresh entirely, so the common path costs one isUp check.
        if (ElasticRestClient.isUp(tenant)) {
            return;
        }
        // A failed refresh is logged and swallowed. The request still reaches its handler, and any
        // handler that needs Elasticsearch then meets the outage in its own call.
        try {
            ElasticRestClient.refresh(tenant);
        } catch (HSElasticException e) {
            LOGGER.warn("Unable to refresh Elastic", e);
        }
    }

    /**
     * <p>
     * HTTP POST method endpoint to recursively index all changes for a single depot object specified in the payload.
     * </p>
     */
    public static void indexChanges(final Context ctx) throws Exception {
        // Reads depotFile, from, to, user and force from the body. force is handed unchanged to
        // every ChangeIndexTask built below.
        IndexRequestModel model = ValidateParams.getIndexRequestModel(ctx);
        boolean force = model.isForce();
        Tenant tenant = ValidateParams.getTenant(ctx);
        // Lists every matching change number from the server up front, so a wide range costs one
        // full listing before the first task is queued.
        List<Integer> changes = ListChangesHelper.getChanges(tenant, model);
        // One PerforceAlias bound to the background queue serves the whole request. Each task is
        // also constructed with it, along with the tenant.
        PerforceAlias alias = new PerforceAlias(tenant, QueueID.BG_INDEX_QUEUE);
        for (int change : changes) {
            LOGGER.debug("Adding task: " + change);
            // Tasks are sent one at a time in list order. If a send throws partway, the tasks
            // already sent stay queued and the caller gets the exception instead of a count.
            Task task = new ChangeIndexTask(tenant, alias, change, force);
            alias.send(task);
        }
        // size is the number of changes found and queued, not the number indexed. For example, 256
        // listed changes reply {size: 256} at once, while the background pool may not have
        // started; progress shows how far it has got.
        Map<String, Object> map = new HashMap<>();
        map.put("size", changes.size());
        ReturnModel.ok(map, ctx);
    }

    /**
     * <p>
     * HTTP GET method endpoint to index a specific change.
     * </p>
     */
    public static void indexChange(final Context ctx) throws IOException, HSException, JMSException {
        // Queues one change on the foreground index queue with force fixed at false. The OK
        // therefore means only that the task was accepted, not that the change is already in the
        // index.
        int change = ValidateParams.getChange(ctx);
        LOGGER.debug("Adding individual change task: " + change);
        Tenant tenant = ValidateParams.getTenant(ctx);
        PerforceAlias alias = new PerforceAlias(tenant, QueueID.INDEX_QUEUE);
        ChangeIndexTask task = new ChangeIndexTask(tenant, alias, change, false);
        alias.send(task);
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP POST method endpoint to index a specific file revision.
     * </p>
     */
    public static void indexRevision(final Context ctx) throws IOException, HSException, JMSException {
        // The body names a depot path and revision. The task is queued on the foreground index
        // queue and processed later, so an OK here does not mean the revision is searchable yet.
        RevisionRequestModel model = ValidateParams.getRevisionRequestModel(ctx);
        LOGGER.info("Adding individual revision task: " + model.getId());
        Tenant tenant = ValidateParams.getTenant(ctx);
        PerforceAlias alias = new PerforceAlias(tenant, QueueID.INDEX_QUEUE);
        RevisionIndexTask task = new RevisionIndexTask(tenant, alias, model);
        alias.send(task);
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP POST method endpoint to view indexing estimate.
     * </p>
     */
    public static void estimate(final Context ctx) throws P4JavaException, HSException {
        // Runs entirely in the request and queues nothing. ListChangesHelper computes the estimate
        // from the same request model that indexChanges accepts, so a range can be sized before it
        // is posted to changes.
        IndexRequestModel model = ValidateParams.getIndexRequestModel(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        ReturnModel.ok(ListChangesHelper.estimateTime(tenant, model), ctx);
    }

    /**
     * <p>
     * HTTP POST method endpoint to index all Perforce users.
     * </p>
     */
    public static void users(final Context ctx) throws P4JavaException, HSException, IOException, JMSException {
        // The connection comes from the caller's session. Try-with-resources closes it after every
        // user task has been sent and the reply has been written.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            GetUsersOptions opts = new GetUsersOptions();
            // Loads the whole user list with default options before any task is queued.
            List<IUserSummary> users = p4.getUsers(null, opts);
            // One UserIndexTask per user, all on the foreground index queue. The reply's size is
            // the user count, for example 40 users give size 40.
            for (IUserSummary user : users) {
                Tenant tenant = ValidateParams.getTenant(ctx);
                PerforceAlias alias = new PerforceAlias(tenant, QueueID.INDEX_QUEUE);
                LOGGER.debug("Adding task: " + user);
                Task task = new UserIndexTask(tenant, alias, user);
                alias.send(task);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("size", users.size());
            ReturnModel.ok(map, ctx);
        }
    }

    /**
     * <p>
     * HTTP GET method endpoint to display indexing progress and queue sizes.
     * </p>
     */
    public static void progress(final Context ctx) {
        // Builds a flat map: the foreground and background progress values, plus one entry per
        // QueueID keyed by the queue's name and holding its current size. A new QueueID constant
        // shows up here without any change to this method.
        Map<String, Object> map = new HashMap<>();
        map.put("progress", IndexProgress.getForegroundProgress());
        map.put("backgroundProgress", IndexProgress.getBackgroundProgress());
        for (QueueID q : QueueID.values()) {
            map.put(q.getName(), q.getQueue().size());
        }
        ReturnModel.ok(map, ctx);
    }

    /**
     * <p>
     * HTTP GET method endpoint to display status for each running task.
     * </p>
     */
    public static void status(final Context ctx) {
        // Returns a snapshot of the running tasks of both pools: ChangeIndexerPool under
        // thread-status and BGIndexerPool under background-thread-status.
        Map<String, Object> map = new HashMap<>();
        map.put("thread-status", ChangeIndexerPool.getInstance().getRunningStatus());
        map.put("background-thread-status", BGIndexerPool.getInstance().getRunningStatus());
        ReturnModel.ok(map, ctx);
    }

    /**
     * <p>
     * HTTP GET method endpoint to display status for each completed task.
     * </p>
     */
    public static void completed(final Context ctx) {
        // Same shape as status but lists finished tasks, with the two pools under the same keys.
        Map<String, Object> map = new HashMap<>();
        map.put("thread-status", ChangeIndexerPool.getInstance().getCompleted());
        map.put("background-thread-status", BGIndexerPool.getInstance().getCompleted());
        ReturnModel.ok(map, ctx);
    }

    /**
     * <p>
     * HTTP GET method endpoint to reset the index thread pool.
     * </p>
     */
    public static void reset(final Context ctx) {
        // Resets both pools, ChangeIndexerPool first. Queued tasks are left in their queues; in
        // this controller only clear empties them.
        LOGGER.info("Resetting thread pool...");
        ChangeIndexerPool.getInstance().reset();
        BGIndexerPool.getInstance().reset();
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP GET method endpoint to clear all queues.
     * This should be used carefully.
     * You should have a good reason to do this, i.e. you want to stop what you are currently doing.
     * </p>
     */
    public static void clear(final Context ctx) throws IOException {
        // Empties every QueueID queue and drops all pending tasks. The queues are reached through
        // the enum with no tenant argument, so this affects every tenant. Tasks already taken by a
        // pool are not touched here, and a dropped range has to be posted again to be indexed.
        LOGGER.info("Emptying queues...");
        for (QueueID q : QueueID.values()) {
            q.getQueue().clear();
        }
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP PUT method endpoint to repair or update a change.
     * </p>
     */
    public static void updateChange(final Context ctx) throws Exception {
        // Rebuilds the change model from the server and writes it straight into the index through
        // safeIndex, without the queue, so the reply comes after the write. The alias is built
        // with the index queue, but only its direct indexing call is used here.
        int change = ValidateParams.getChange(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            PerforceIndexer indexer = new PerforceIndexer(tenant, p4, change);
            ChangeModel changeModel = indexer.getChangeModel();
            PerforceAlias alias = new PerforceAlias(tenant, QueueID.INDEX_QUEUE);
            alias.safeIndex(changeModel);
        }
        // Sent after the connection has closed, so an exception from close surfaces as an error
        // instead of an OK.
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP DELETE method endpoint to delete a specific change.
     * </p>
     */
    public static void deleteChange(final Context ctx) throws IOException, HSException {
        // Needs no server connection: purgeChange receives only the change number and runs within
        // the request.
        int change = ValidateParams.getChange(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        ElasticSearch search = new ElasticSearch(tenant);
        search.purgeChange(change);
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP PATCH method endpoint to update fields in change that were updated after the changlist has been generated.
     * E.g. changelist description edited to add key phrase.
     * Partial update feature that modifies certain fields in the change index.
     * </p>
     */
    public static void patchChange(final Context ctx) throws P4JavaException, IOException, HSException {
        // Fetches the current changelist and lets ChangeModel.update build a partial model from
        // it. updateChange then applies that partial to the stored change, so an edit made after
        // indexing, such as a new description, reaches the index without a full reindex.
        int change = ValidateParams.getChange(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        ElasticSearch search = new ElasticSearch(tenant);
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            IChangelist changelist = p4.getChangelist(change);
            ChangeModel partial = ChangeModel.update(tenant, changelist);
            search.updateChange(change, partial);
        }
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP PATCH method endpoint to update asset for particular revision.
     * </p>
     */
    public static void patchAsset(final Context ctx) throws IOException, HSException, JMSException {
        // Queued on the foreground index queue, like indexRevision, so attribute updates run in
        // queue order with the other tasks on that queue.
        AssetRequestModel model = ValidateParams.getAssetRequestModel(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        PerforceAlias alias = new PerforceAlias(tenant, QueueID.INDEX_QUEUE);
        AssetTask assetTask = new AssetTask(tenant, alias, model);
        alias.send(assetTask);
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP DELETE method endpoint to remove an asset for particular revision.
     * </p>
     */
    public static void deleteAsset(final Context ctx) throws HSException, IOException, P4JavaException {
        // Runs in the request. The asset request is resolved into file specs on the server, and
        // every listed revision is purged from the index. bulkAdjustHead then runs once over the
        // whole list, so it works on the index after all the purges.
        AssetRequestModel model = ValidateParams.getAssetRequestModel(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            List<IFileSpec> assetFiles = P4JavaHelper.getAssetFile(p4, model);
            ElasticSearch search = new ElasticSearch(tenant);
            for (IFileSpec spec : assetFiles) {
                String depotFile = spec.getDepotPathString();
                // The end revision of each spec becomes the revision string passed to purgeAsset,
                // for example end revision 3 gives "3".
                String rev = String.valueOf(spec.getEndRevision());
                search.purgeAsset(depotFile, rev);
            }
            search.bulkAdjustHead(assetFiles, ModelType.ASSET);
        }
        ReturnModel.ok(ctx);
    }

    /**
     * <p>
     * HTTP GET method endpoint to list all aliases with their indices.
     * </p>
     */
    public static void getAliases(final Context ctx) throws HSException {
        // Works in two passes: it first groups alias records by alias name, then asks for index
        // details once per alias.
        Tenant tenant = ValidateParams.getTenant(ctx);
        try {
            Map<String, List<String>> indexNamesMap = new HashMap<>();
            // Only aliases matching alias-* are listed, so aliases named any other way are left
            // out of the reply.
            AliasesResponse aliases = ElasticRestClient.getEsClient(tenant).cat().aliases(a -> a.name("alias-*"));
            List<AliasesRecord> aliasesRecords = aliases.valueBody();
            for (AliasesRecord aliasesRecord : aliasesRecords) {
                String key = aliasesRecord.alias();

                // Grouping example: records (alias-a, idx-1) and (alias-a, idx-2) give alias-a ->
                // [idx-1, idx-2]. The first sighting of an alias starts a new list, and put stores
                // the list back on every record.
                List<String> indexNames = indexNamesMap.get(key);
                if (indexNames == null) {
                    indexNames = new ArrayList<>();
                }
                indexNames.add(aliasesRecord.index());
                indexNamesMap.put(key, indexNames);
            }
            Map<String, List<IndexInfoModel>> data = new HashMap<>();
            for (String key : indexNamesMap.keySet()) {
                List<String> indices = indexNamesMap.get(key);
                // One cat indices call per alias, limited to that alias's indices. With n aliases
                // the handler makes n + 1 Elasticsearch calls.
                IndicesResponse indicesResponse = ElasticRestClient.getEsClient(tenant).cat().indices(i -> i.index(indices));
                List<IndicesRecord> indicesList = indicesResponse.valueBody().stream().toList();

                List<IndexInfoModel> indexModels = new ArrayList<>();
                for (IndicesRecord indicesRecord : indicesList) {
                    // Each entry pairs the index name with its dataset size as cat reports it.
                    IndexInfoModel indexInfoModel = new IndexInfoModel(indicesRecord.index(), indicesRecord.datasetSize());
                    indexModels.add(indexInfoModel);
                }
                data.put(key, indexModels);
            }
            ReturnModel.ok(data, ctx);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>
     * HTTP GET method endpoint to retrieve indices, template and policies.
     * </p>
     */
    public static void getAlias(final Context ctx) throws HSException {
        // Looks up the indices, template and policy that share the alias's id and returns them
        // under Indices, Templates and Policies. Each lookup turns a 404 into an empty list, so a
        // partly deleted alias still answers 200 with whatever remains.
        String alias = ValidateParams.getEsAlias(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        // The id is the part after ALIAS_PREFIX, and the template and policy names are rebuilt
        // from it with their own prefixes. With prefix P, alias P + "x1" gives id x1 and template
        // TEMPLATE_PREFIX + "x1". If the alias does not contain the prefix, substringAfter returns
        // an empty id.
        String indexId = StringUtils.substringAfter(alias, PerforceAlias.ALIAS_PREFIX);
        try {
            ElasticsearchClient esClient = ElasticRestClient.getEsClient(tenant);
            Map<String, List<IndexInfoModel>> data = new HashMap<>();
            data.put("Indices", getIndices(esClient, indexId));
            data.put("Templates", getTemplates(esClient, indexId));
            data.put("Policies", getPolicies(esClient, indexId));
            ReturnModel.ok(data, ctx);
        } catch (IOException e) {
            throw new HSUnavailableException(e.getLocalizedMessage());
        } catch (HSElasticException e) {
            throw new HSRequestException(e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds the alias name from the prefix and the id and asks cat indices for it, which
     * Elasticsearch expands to the alias's backing indices. Sizes here are store sizes, not the
     * dataset sizes that getAliases reports.
     */
    private static List<IndexInfoModel> getIndices(ElasticsearchClient esClient, String indexId) throws IOException {
        IndicesRequest indicesReq = IndicesRequest.of(i -> i.index(PerforceAlias.ALIAS_PREFIX + indexId));
        IndicesResponse indicesRes;
        try {
            indicesRes = esClient.cat().indices(indicesReq);
        } catch (ElasticsearchException e) {
            // Only a 404 counts as nothing found; any other status is rethrown to getAlias.
            if (e.status() != 404) throw e;
            return new ArrayList<>(); // no such alias
        }
        List<IndexInfoModel> indices = new ArrayList<>();
        for (IndicesRecord index : indicesRes.valueBody()) {
            IndexInfoModel indexInfoModel = new IndexInfoModel(index.index(), index.storeSize());
            indices.add(indexInfoModel);
        }
        return indices;
    }

    /**
     * Looks up the template by its exact rebuilt name and returns name-only entries; the template
     * body is not reported.
     */
    private static List<IndexInfoModel> getTemplates(ElasticsearchClient esClient, String indexId) throws IOException {
        GetIndexTemplateResponse templateRes;
        try {
            templateRes = esClient.indices().getIndexTemplate(t -> t.name(IndexHelper.TEMPLATE_PREFIX + indexId));
        } catch (ElasticsearchException e) {
            if (e.status() != 404) throw e;
            return new ArrayList<>(); // no such template
        }
        List<String> indexTemplates = templateRes.indexTemplates().stream().map(IndexTemplateItem::name).toList();
        List<IndexInfoModel> templates = new ArrayList<>();
        for (String template : indexTemplates) {
            IndexInfoModel indexInfoModel = new IndexInfoModel(template);
            templates.add(indexInfoModel);
        }
        return templates;
    }

    /**
     * The lifecycle result is a map keyed by policy name. Only the keys are kept, each as a
     * name-only entry.
     */
    private static List<IndexInfoModel> getPolicies(ElasticsearchClient esClient, String indexId) throws IOException {
        GetLifecycleResponse policyRes;
        try {
            policyRes = esClient.ilm().getLifecycle(l -> l.name(IndexHelper.POLICY_PREFIX + indexId));
        } catch (ElasticsearchException e) {
            if (e.status() != 404) throw e;
            return new ArrayList<>(); // no such policy
        }
        List<String> indexPolicies = policyRes.result().keySet().stream().toList();
        List<IndexInfoModel> policies = new ArrayList<>();
        for (String policy : indexPolicies) {
            IndexInfoModel indexInfoModel = new IndexInfoModel(policy);
            policies.add(indexInfoModel);
        }
        return policies;
    }

    /**
     * <p>
     * HTTP DELETE method endpoint to remove indices, template and policies.
     * </p>
     */
    public static void deleteAlias(final Context ctx) throws HSException {
        // Deletes in order: every backing index of the alias, then the template, then the
        // lifecycle policy. Indices go first because Elasticsearch refuses to delete a lifecycle
        // policy that an index still uses. The reply is 204 even when the template or policy
        // delete failed, because those errors are only logged.
        String alias = ValidateParams.getEsAlias(ctx);
        Tenant tenant = ValidateParams.getTenant(ctx);
        String indexId = StringUtils.substringAfter(alias, PerforceAlias.ALIAS_PREFIX);
        try {
            ElasticsearchClient esClient = ElasticRestClient.getEsClient(tenant);

            // Deleting the indices of the alias
            AliasesResponse aliasesRes = esClient.cat().aliases(a -> a.name(alias));
            // Each backing index is deleted with its own call. An error here aborts the handler
            // before the template and policy are touched, and the indices after the failing one
            // stay in place. Deleting an index also drops its alias entry.
            for (AliasesRecord aliasRecord : aliasesRes.valueBody()) {
                String index = aliasRecord.index();
                DeleteIndexResponse deleteResponse = ElasticRestClient.getEsClient(tenant).indices().delete(i -> i.index(index));
                LOGGER.info("Deleted index: " + deleteResponse);
            }
            // Deleting the template
            try {
                // The template and policy deletes each catch Elasticsearch errors, such as a 404
                // for a name that does not exist, and log them, so one missing piece does not stop
                // the rest.
                DeleteIndexTemplateResponse deleteTemplateRes = esClient.indices().deleteIndexTemplate(d -> d.name(IndexHelper.TEMPLATE_PREFIX + indexId));
                LOGGER.info("Deleted template: " + deleteTemplateRes);
            } catch (ElasticsearchException e) {
                LOGGER.error("Unable to delete template: " + e);
            }
            // Deleting the policy
            try {
                DeleteLifecycleResponse ilmResponse = esClient.ilm().deleteLifecycle(l -> l.name(IndexHelper.POLICY_PREFIX + indexId));
                LOGGER.info("Deleted policy: " + ilmResponse);
            } catch (ElasticsearchException e) {
                LOGGER.error("Unable to delete policy: " + e);
            }
            ReturnModel.noContent(ctx);
        } catch (IOException e) {
            // Same exception mapping as getAlias.
            throw new HSUnavailableException(e.getLocalizedMessage());
        } catch (HSElasticException e) {
            throw new HSRequestException(e.getLocalizedMessage());
        }
    }

    /**
     * <p>
     * HTTP GET method endpoint to compact the journals of all queues.
     * </p>
     */
    public static void jnlCompact(final Context ctx) {
        // Compacts each queue's journal in turn on the request thread, so the call blocks until
        // every queue is done. An exception stops the loop and leaves the later queues
        // uncompacted.
        for (QueueID q : QueueID.values()) {
            q.getQueue().getJnl().compact();
        }
    }

    /**
     * <p>
     * Recovers the journals of all queues.
     * </p>
     */
    public static void jnlRecover(final Context ctx) {
        // Recovers each queue's journal in QueueID order. An exception from one queue stops the
        // loop before the remaining queues.
        for (QueueID q : QueueID.values()) {
            q.getQueue().getJnl().recover();
        }
    }
}
