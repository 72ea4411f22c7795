/*
 * Serves health, readiness and service-information endpoints under api/{ver}. status builds one
 * ServiceStatus per checked service through fetchStatus. For ADMIN_PLUS callers it adds extension
 * checks over an index connection, and for everyone else it strips the descriptions. It then uses
 * isOK to choose between an OK reply and a badConfig reply. isOK runs its own fetchStatus and
 * fails only when one of four required services reports FAIL. ready polls Main.isReady once a
 * second for up to the requested number of seconds; build, time, lastIndexed, info and usage
 * return single values or per-tenant models.
 */
package com.telsalix.search.controller;

import com.telsalix.search.Main;
import com.telsalix.search.configuration.AutoDetectStatus;
import com.telsalix.search.configuration.ElasticPluginStatus;
import com.telsalix.search.configuration.ElasticStatus;
import com.telsalix.search.configuration.ExtensionStatus;
import com.telsalix.search.configuration.ExternalUrlStatus;
import com.telsalix.search.configuration.IndexUserStatus;
import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.OcrStatus;
import com.telsalix.search.configuration.PerforceAuthStatus;
import com.telsalix.search.configuration.PerforceStatus;
import com.telsalix.search.configuration.ReadyStatus;
import com.telsalix.search.configuration.RenderServiceStatus;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.configuration.SpeechStatus;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.model.InfoModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.UsageModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.security.Authorisation;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusController {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatusController.class);

    @OpenApis(value = {
        @OpenApi(
            summary = "Get status of the P4 Search service",
            description = "Gets status of the P4 Search service. " +
                "<br/>Returns the status of services such as P4 Server, " +
                "Elasticsearch hosts, Elasticsearch plugin and the Extensions." +
                "<br/>This API endpoint supports X-Auth-Token and bearer authentication. " +
                "When used without authentication, the extension status is not returned.",
            operationId = "status",
            path = "/status",
            security = { @OpenApiSecurity(name = "BasicAuth"),
                @OpenApiSecurity(name = "BearerAuth")
            },
            versions = { "v1", "v1.1", "v1.2", "v1.3", "v1.4" },
            methods = HttpMethod.GET,
            tags = "Status",
            responses = { @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ServiceStatus.class)},
                        description = "For example:<br/><pre>" +
                            "{<br/>" +
                            "  \"status\": {<br/>" +
                            "    \"code\": 200,<br/>" +
                            "    \"message\": \"OK\"<br/>" +
                            "  },<br/>" +
                            "  \"data\": [<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"license\",<br/>" +
                            "      \"title\": \"P4 Search license\",<br/>" +
                            "      \"status\": \"SUCCESS\"<br/>" +
                            "    },<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"p4-status\",<br/>" +
                            "      \"title\": \"P4 Server connection\",<br/>" +
                            "      \"status\": \"SUCCESS\",<br/>" +
                            "      \"description\": \"P4PORT: localhost:4000\"<br/>" +
                            "    },<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"p4-auth\",<br/>" +
                            "      \"title\": \"P4 service authentication\",<br/>" +
                            "      \"status\": \"SUCCESS\",<br/>" +
                            "      \"description\": \"P4USER: super\"<br/>" +
                            "    },<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"p4-index\",<br/>" +
                            "      \"title\": \"P4 index authentication\",<br/>" +
                            "      \"status\": \"SUCCESS\",<br/>" +
                            "      \"description\": \"P4USER: super\"<br/>" +
                            "    },<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"es-status\",<br/>" +
                            "      \"title\": \"Elasticsearch Hosts\",<br/>" +
                            "      \"status\": \"SUCCESS\",<br/>" +
                            "      \"description\": \"Hosts: http://localhost:9200\"<br/>" +
                            "    },<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"es-plugin\",<br/>" +
                            "      \"title\": \"Elasticsearch Protect plugin\",<br/>" +
                            "      \"status\": \"SUCCESS\",<br/>" +
                            "      \"description\": \"Plugin: p4search-filter(enabled)\"<br/>" +
                            "    },<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"auto-detect\",<br/>" +
                            "      \"title\": \"Image detection service\",<br/>" +
                            "      \"status\": \"WARNING\",<br/>" +
                            "      \"description\": \"Disabled\"<br/>" +
                            "    },<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"OCR\",<br/>" +
                            "      \"title\": \"Optical Character Recognition service\",<br/>" +
                            "      \"status\": \"WARNING\",<br/>" +
                            "      \"description\": \"Disabled\"<br/>" +
                            "    },<br/>" +
                            "    {<br/>" +
                            "      \"name\": \"tess-status\",<br/>" +
                            "      \"title\": \"Tesseract\",<br/>" +
                            "      \"status\": \"SUCCESS\",<br/>" +
                            "      \"description\": \"Tesseract installed and enabled\"<br/>" +
                            "    }<br/>" +
                            "  ]<br/>" +
                            "}" +
                            "</pre>"),
                        @OpenApiResponse(status = "503", content = {@OpenApiContent(from = ServiceStatus.class)},
                            description = "For example:<br/><pre>" +
                                "{<br/>" +
                                "  \"status\": {<br/>" +
                                "    \"code\": 503,<br/>" +
                                "    \"message\": \"Service Unavailable\"<br/>" +
                                "  },<br/>" +
                                "  \"data\": [<br/>" +
                                "    {<br/>" +
                                "      \"name\": \"license\",<br/>" +
                                "      \"title\": \"P4 Search license\",<br/>" +
                                "      \"status\": \"FAIL\"<br/>" +
                                "    },<br/>" +
                                "    {<br/>" +
                                "      \"name\": \"p4-status\",<br/>" +
                                "      \"title\": \"P4 Server connection\",<br/>" +
                                "      \"status\": \"FAIL\",<br/>" +
                                "      \"description\": \"P4PORT: ssl:test-p4search:1666\"<br/>" +
                                "    },<br/>" +
                                "    {<br/>" +
                                "      \"name\": \"p4-auth\",<br/>" +
                                "      \"title\": \"P4 service authentication\",<br/>" +
                                "      \"status\": \"FAIL\",<br/>" +
                                "      \"description\": \"P4USER: p4search\"<br/>" +
                                "    },<br/>" +
                                "     ...... <br/>" +
                                "  ]<br/>" +
                                "}" +
                                "</pre>")
                        }
        ),
        @OpenApi(
            summary = "Get the time P4 Server was last indexed",
            description = "Gets the time P4 Server was last indexed.",
            operationId = "lastindexed",
            path = "/status/lastindexed",
            versions = { "v1.2", "v1.3", "v1.4" },
            methods = HttpMethod.GET,
            tags = "Status",
            responses = { @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)},
                        description = "Date time of last index.")
            }
        ),
        @OpenApi(
            summary = "Get current version of P4 Search service",
            description = "Gets the current build version of the P4 Search service.",
            operationId = "build",
            path = "/build",
            versions = { "v1.2", "v1.3", "v1.4" },
            methods = HttpMethod.GET,
            tags = "Build",
            responses = { @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)},
                        description = "Current build version of the P4 Search service. For example:<br/><pre>{<br/>" +
                                "  \"status\": {<br/>" +
                                "    \"code\": 200,<br/>" +
                                "    \"message\": \"OK\"<br/>" +
                                "  },<br/>" +
                                "  \"data\": \"0.0.2416676\"<br/>" +
                                "}</pre>")
            }
        ),
        @OpenApi(
            summary = "Get P4 Search ready state.",
            description = "Get P4 Search ready state, will block if `?waitFor=(seconds)` is specified.",
            operationId = "ready",
            path = "/ready",
            versions = { "v1", "v1.1", "v1.2", "v1.3", "v1.4" },
            methods = HttpMethod.GET,
            tags = "Status",
            responses = { @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)},
                        description = "P4Search is ready."),
                        @OpenApiResponse(status = "503", content = {@OpenApiContent(from = ReturnModel.class)},
                        description = "P4Search is not ready.")
                    }
        ),
        @OpenApi(
            summary = "P4 Search service information",
            description = "P4 Search service information",
            operationId = "info",
            path = "/info",
            versions = { "v1.3", "v1.4" },
            methods = HttpMethod.GET,
            tags = "Info",
            responses = { @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)},
                        description = "Info report in JSON.")
                        }
        ),
        @OpenApi(
            summary = "P4 Search usage information",
            description = "P4 Search usage information",
            operationId = "usage",
            path = "/usage",
            versions = { "v1.3", "v1.4" },
            methods = HttpMethod.GET,
            tags = "Usage",
            responses = { @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)},
                        description = "Usage report in JSON.")
                        }
        )
    })

    public static void routes() {
        LOGGER.info("Loading StatusController.");
        // status, time and lastindexed are open to Role.ALL, as are build and ready below; only
        // info and usage need Role.ADMIN_PLUS.
        ApiBuilder.path("api/{ver}/status", () -> {
            // Registered directly on the path, so a GET to api/{ver}/status itself runs status.
            ApiBuilder.get(StatusController::status, Role.ALL());
            ApiBuilder.path("time", () -> ApiBuilder.get(StatusController::time, Role.ALL()));
            ApiBuilder.path("lastindexed", () -> ApiBuilder.get(StatusController::lastIndexed, Role.ALL()));
        });
        ApiBuilder.path("api/{ver}/build", () -> ApiBuilder.get(StatusController::build, Role.ALL()));
        ApiBuilder.path("api/{ver}/ready", () -> ApiBuilder.get(StatusController::ready, Role.ALL()));
        ApiBuilder.path("api/{ver}/info", () -> ApiBuilder.get(StatusController::info, Role.ADMIN_PLUS()));
        ApiBuilder.path("api/{ver}/usage", () -> ApiBuilder.get(StatusController::usage, Role.ADMIN_PLUS()));
    }

    /**
     * Returns an InfoModel built for the request's tenant; its contents are decided inside
     * InfoModel.
     */
    public static void info(Context ctx) {
        Tenant tenant = ValidateParams.getTenant(ctx);
        ReturnModel.ok(new InfoModel(tenant), ctx);
    }

    /**
     * Returns a UsageModel built for the request's tenant, in the same way info does.
     */
    public static void usage(Context ctx) {
        Tenant tenant = ValidateParams.getTenant(ctx);
        ReturnModel.ok(new UsageModel(tenant), ctx);
    }

    /**
     * getBuildVersion takes no tenant, so every caller gets the same version string.
     */
    public static void build(Context ctx) {
        String ver = SystemConfigurations.getBuildVersion();
        ReturnModel.ok(ver, ctx);
    }

    /**
     * Blocks the request thread while polling Main.isReady once a second, at most waitFor times.
     * With waitFor=3 and the service never ready, it sleeps three times, about three seconds, and
     * then throws HSResourceException. With waitFor=0 it checks once and answers at once.
     */
    public static void ready(Context ctx) throws InterruptedException, HSResourceException {
        int wait = ValidateParams.getWaitFor(ctx);
        while (wait > 0 && !Main.isReady()) {
            wait--;
            // Thread.sleep can throw InterruptedException, which ready passes on to its caller.
            Thread.sleep(1000);
        }

        // The loop can stop because the count ran out, so readiness is read once more here, and
        // this result alone decides between OK and the timeout exception.
        if (Main.isReady()) {
            ReturnModel.ok(ctx);
        } else {
            throw new HSResourceException("Wait timeout, P4Search is not ready.");
        }
    }

    public static void status(Context ctx) {
        final List<ServiceStatus> list = fetchStatus(ctx);

        // Any role outside ADMIN_PLUS, including whatever getUserRole returns for an
        // unauthenticated call, takes the stripped branch below.
        Role role = Authorisation.getUserRole(ctx);

        // only return enhanced details to admins
        if (Arrays.asList(Role.ADMIN_PLUS()).contains(role)) {
            // Extension statuses are appended after the thirteen base entries, so they come last
            // in the reply.
            list.addAll(enhancedStatus(ctx));
        } else {
            // remove description from status
            list.forEach(e -> e.setDescription(null));
        }

        // isOK calls fetchStatus again and judges that second set of status objects, not the list
        // being returned, so the extension entries added above never affect the outcome.
        if (isOK(ctx)) {
            ReturnModel.ok(list, ctx);
        } else {
            // badConfig wraps the list with the request context, and its toJson output is then set
            // as the response body with ctx.result.
            ReturnModel wrapped = ReturnModel.badConfig(list, ctx);
            ctx.result(wrapped.toJson());
        }
    }

    /**
     * Returns the current server time in milliseconds.
     */
    public static void time(Context ctx) {
        // Date.getTime counts milliseconds since the Unix epoch, so the value does not depend on
        // the server time zone.
        long date = new Date().getTime();

        ReturnModel.ok(date, ctx);
    }

    public static void lastIndexed(Context ctx) throws HSException {
        // The tenant is resolved from the request context, and its last-indexed value is returned
        // as the string SystemConfigurations holds.
        String date = SystemConfigurations.tenant(ctx).getLastIndexed();

        ReturnModel.ok(date, ctx);
    }

    /**
     * Builds thirteen status objects for the request's tenant in a fixed order. That order is how
     * they appear in the reply and how isOK scans them. Each call creates new objects.
     */
    private static List<ServiceStatus> fetchStatus(Context ctx) {
        Tenant tenant = ValidateParams.getTenant(ctx);

        List<ServiceStatus> status = new ArrayList<>();
        status.add(new LicenseStatus(tenant));
        status.add(new PerforceStatus(tenant));
        status.add(new PerforceAuthStatus(tenant));
        status.add(new IndexUserStatus(tenant));
        status.add(new ElasticStatus(tenant));
        status.add(new ElasticPluginStatus(tenant));
        status.add(new AutoDetectStatus(tenant));
        status.add(new OcrStatus(tenant));
        status.add(new SpeechStatus(tenant));
        status.add(new TesseractStatus(tenant));
        status.add(new ExternalUrlStatus(tenant));
        status.add(new RenderServiceStatus(tenant));
        status.add(new ReadyStatus(tenant));

        return status;
    }

    private static List<ServiceStatus> enhancedStatus(Context ctx) {
        List<ServiceStatus> status = new ArrayList<>();

        // Checks four extensions, each given an id, a title and an extension name, over one index
        // connection that try-with-resources closes before returning. If opening the connection
        // itself fails, the list stays empty and admins simply see no extension entries.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(ctx)) {
            status.add(new ExtensionStatus(p4, "asset-ext", "Helix Core Asset (extension)", "helix-core-search-asset"));
            status.add(new ExtensionStatus(p4, "index-ext", "Helix Core Indexer (extension)", "helix-core-search-indexer"));
            status.add(new ExtensionStatus(p4, "obliterate-ext", "Helix Core Obliterate (extension)", "helix-core-search-obliterate"));
            status.add(new ExtensionStatus(p4, "ping-ext", "Helix Core Ping (extension)", "helix-core-search-ping"));
        } catch (Exception e) {
            // return whatever extension statuses were collected
        }

        return status;
    }

    /**
     * Returns false at the first of p4-status, p4-auth, p4-index or es-status that reports FAIL.
     * Any other FAIL is only logged as a warning, and a WARNING state never counts. Because of the
     * early return, services after the first required failure are not logged.
     */
    public static boolean isOK(Context ctx) {
        List<ServiceStatus> list = fetchStatus(ctx);

        for (ServiceStatus service : list) {
            // The case labels have no break, so a required service that did not fail falls through
            // to the optional check below, which does nothing for it because its status is not
            // FAIL.
            switch (service.getName()) {
                case "p4-status":
                case "p4-auth":
                case "p4-index":
                case "es-status":
                    if (service.getStatus() == ServiceStatus.STATUS.FAIL) {
                        LOGGER.error("Required status failed: " + service.getTitle() + ": " + service.getDescription());
                        return false;
                    }
            }
            // all other services are optional
            if (service.getStatus() == ServiceStatus.STATUS.FAIL) {
                LOGGER.warn("Optional service: " + service.getTitle() + ": " + service.getDescription());
            }
        }

        // Reached only when none of the four required services reported FAIL.
        return true;
    }
}
