/*
 * Exposes log-file administration over HTTP and a live log feed over a websocket, all under an
 * admin role set. The HTTP handlers list, delete, download and name log files through LogTail.
 * Websocket clients are kept in a shared map from context to the time of their last connect or
 * ping. On connect each client receives the live-log limit and the current LogTail buffer, and it
 * can then ask for the buffer again or ping. broadcast pushes single new lines to every open
 * session in the map.
 */
package com.telsalix.search.controller;

import com.telsalix.search.LogTail;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.LogFileModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;
import io.javalin.websocket.WsCloseContext;
import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsMessageContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kong.unirest.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telsalix.search.security.Role.ADMIN_PLUS;
import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.ws;

public class LoggingController {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingController.class);
    /**
     * Shared by the websocket callbacks, broadcast and getSessions; a concurrent map lets entries
     * be added or removed while broadcast iterates, without ConcurrentModificationException.
     */
    private static Map<WsContext, Date> sessions = new ConcurrentHashMap<>();

    /**
     * These annotations only describe the endpoints for the OpenAPI document; the actual routes
     * and role checks come from the calls in routes(). Their paths omit the api/{ver} prefix used
     * below.
     */
    @OpenApis({
            @OpenApi(
                    summary = "Stream live logs using a websocket",
                    description = "Streams live logs using a websocket.<br/>" +
                            "This API endpoint supports basic authentication and bearer token authentication.",
                    operationId = "liveLog",
                    path = "/log/live",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    tags = {"Logging"},
                    responses = {
                            @OpenApiResponse(status = "200"),
                            @OpenApiResponse(status = "401")
                    }
            ),
            @OpenApi(
                    summary = "Get a list log files",
                    description = "Gets a list of all the log files in P4 Search.<br/>" +
                            "This API endpoint supports basic authentication and bearer token authentication.",
                    operationId = "listLogs",
                    path = "/log/list",
                    methods = HttpMethod.GET,
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    tags = {"Logging"},
                    responses = {
                            @OpenApiResponse(status = "200"),
                            @OpenApiResponse(status = "401")
                    }
            ),
            @OpenApi(
                    summary = "Delete a log file",
                    description = "Deletes a log file.<br/>" +
                            "This API endpoint supports basic authentication and bearer token authentication.",
                    operationId = "deleteLog",
                    path = "/log/delete",
                    queryParams = {
                            @OpenApiParam(name = "fileName", description = "Name of the log file to delete")
                    },
                    methods = HttpMethod.DELETE,
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    tags = {"Logging"},
                    responses = {
                            @OpenApiResponse(status = "200"),
                            @OpenApiResponse(status = "401")
                    }
            ),
            @OpenApi(
                    summary = "Download a log file",
                    description = "Downloads a log file.<br/>" +
                            "This API endpoint supports basic authentication and bearer token authentication.",
                    operationId = "downloadLog",
                    path = "/log/download",
                    queryParams = {
                            @OpenApiParam(name = "fileName", description = "Name of the log file to download")
                    },
                    methods = HttpMethod.GET,
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    tags = {"Logging"},
                    responses = {
                            @OpenApiResponse(status = "200"),
                            @OpenApiResponse(status = "401")
                    }
            ),
            @OpenApi(
                    summary = "Get the current live log file name",
                    description = "Gets the name of the current live log file.<br/>" +
                            "This API endpoint supports basic authentication and bearer token authentication.",
                    operationId = "current",
                    path = "/log/current",
                    methods = HttpMethod.GET,
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    tags = {"Logging"},
                    responses = {
                            @OpenApiResponse(status = "200"),
                            @OpenApiResponse(status = "401")
                    }
            )
    })
    public static void routes() {
        LOGGER.info("Loading LoggingController.");
        // {ver} is a path parameter that none of these handlers read, so any version segment
        // reaches the same handlers.
        path("api/{ver}/log", () -> {
            // The websocket handshake is guarded by the same role set as the HTTP routes. After
            // that, the connection is recorded, sent its initial data and then handled through
            // messages and close.
            ws("live", ws -> {
                           ws.onConnect(LoggingController::onConnect);
                           ws.onClose(LoggingController::onClose);
                           ws.onMessage(LoggingController::onMessage);
                       }, ADMIN_PLUS()
            );
            get("list", LoggingController::list, ADMIN_PLUS());
            delete("delete", LoggingController::deleteFile, ADMIN_PLUS());
            get("download", LoggingController::downloadFile, ADMIN_PLUS());
            get("current", LoggingController::current, ADMIN_PLUS());
        });
    }

    /**
     * Returns what LogTail reports as log files, wrapped in the ok model; an IOException from
     * listing propagates to the caller.
     */
    public static void list(Context ctx) throws IOException {
        List<LogFileModel> list = LogTail.listLogFiles();
        ReturnModel.ok(list, ctx);
    }

    public static void deleteFile(Context ctx) throws HSRequestException, HSNotFoundException {
        // The file name comes from the request via ValidateParams and is resolved by LogTail
        // before anything is deleted.
        String logfileName = ValidateParams.getFile(ctx);
        File logFile = LogTail.findLogFile(logfileName);
        try {
            // The ok response is written only after the delete succeeds; an IOException from the
            // delete is rethrown as HSRequestException.
            FileUtils.delete(logFile);
            ReturnModel.ok(ctx);
        } catch (IOException e) {
            throw new HSRequestException(e);
        }
    }

    public static void downloadFile(Context ctx) throws HSRequestException, HSNotFoundException {
        String logfileName = ValidateParams.getFile(ctx);
        File logFile = LogTail.findLogFile(logfileName);
        try {
            // Opening can fail with FileNotFoundException, an IOException, which is rethrown as
            // HSNotFoundException; otherwise the stream is set as the response result after the ok
            // call.
            InputStream in = new FileInputStream(logFile);
            ReturnModel.ok(ctx);
            ctx.result(in);
        } catch (IOException e) {
            throw new HSNotFoundException("Unable to access plugin: " + e.getLocalizedMessage());
        }
    }

    public static void current(Context ctx) {
        // Replies with the name reported by LogTail's current log object.
        String name = LogTail.getLog().getName();
        ReturnModel.ok(name, ctx);
    }

    public static void onConnect(WsConnectContext ctx) {
        LOGGER.debug("adding websocket session: " + ctx.sessionId());
        // The timestamp records when the session was last seen; onMessage refreshes it on each
        // ping.
        sessions.put(ctx, new Date(System.currentTimeMillis()));
        JSONObject configJSON = new JSONObject();
        // The first message, under "data", carries the live-log limit keyed by its configuration
        // property name, and the client receives it as a JSON string, not a nested object.
        configJSON.put("com.telsalix.p4search.service.live-log-limit", SystemConfigurations.service().getLiveLogLimit());
        ctx.send(Map.of("data", configJSON.toString()));
        // The second message, under "log", sends the whole current buffer as one newline-joined
        // string, so the client starts with the lines already buffered.
        ctx.send(Map.of("log", String.join("\n", LogTail.buffer)));
    }

    public static void onClose(WsCloseContext ctx) {
        // Removes this context's entry, so broadcast no longer iterates over it.
        sessions.remove(ctx);
        LOGGER.debug("removing websocket session: " + ctx.sessionId());
    }

    public static void onMessage(WsMessageContext ctx) {
        // Text is matched case-insensitively against the message ids. Anything else, including
        // null, becomes UNDEFINED and falls through the switch with no reply.
        Message message = Message.parse(ctx.message());
        switch (message) {
            case RELOAD:
                // RELOAD resends the full buffer in the same "log" shape that onConnect uses.
                ctx.send(Map.of("log", String.join("\n", LogTail.buffer)));
                break;
            case PING:
                // PING only refreshes the session's last-seen time, and no reply is sent.
                sessions.put(ctx, new Date(System.currentTimeMillis()));
                LOGGER.debug("...ping: " + ctx.sessionId());
                break;
        }
    }

    /**
     * Each line goes out on its own as a "log" message with a trailing newline. Sessions whose
     * socket is closed are skipped here but stay in the map until onClose removes them.
     */
    public static void broadcast(String line) {
        sessions.keySet().stream()
                .filter(ctx -> ctx.session.isOpen())
                .forEach(session -> {
                    session.send(Map.of("log", line + "\n"));
                });
    }

    /**
     * Returns the live map itself, so callers see the current entries and any change they make
     * affects broadcast.
     */
    public static Map<WsContext, Date> getSessions() {
        return sessions;
    }

    /**
     * Each constant's id is its lower-case client keyword, and UNDEFINED is the fallback for
     * unknown text.
     */
    private enum Message {
        PING("ping"),
        RELOAD("reload"),
        UNDEFINED("undefined");
        private String id;

        Message(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * A linear scan over the three constants; a client sending "undefined" also maps to
         * UNDEFINED, with the same effect as unknown text.
         */
        public static Message parse(String id) {
            for (Message m : values()) {
                if (m.getId().equalsIgnoreCase(id)) {
                    return m;
                }
            }
            return UNDEFINED;
        }
    }

}
