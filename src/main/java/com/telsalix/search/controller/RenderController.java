/*
 * Manages P4 Render workers and the render task queue over HTTP. Workers are tracked in a shared
 * map from client IP to the time of their last register or poll call, and a background task
 * started in routes() periodically drops entries that have not checked in recently. Register and
 * poll first check that the worker's version matches this server, then record the worker; poll
 * also takes one task off the render queue and returns its model. Admin routes list the workers
 * and list or clear the queue.
 */
package com.telsalix.search.controller;

import com.telsalix.search.Task;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.preview.RenderTask;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;
import io.javalin.security.RouteRole;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenderController.class);

    /**
     * 60000 ms times 11 is 660000 ms, or 11 minutes; a worker must register or poll at least this
     * often to stay listed.
     */
    private static final long TIME_LIMIT = 60000 * 11L;

    /**
     * Shared between request threads and the purge scheduler, hence the concurrent map; workers
     * reaching the server from the same IP share one entry.
     */
    private static Map<String, Long> workers = new ConcurrentHashMap<>();

    @OpenApis({
            @OpenApi(summary = "Get P4 Search render queue list",
                    description = "Get a list of all render tasks in the P4 Search render queue.",
                    operationId = "listQueue",
                    path = "/render/queue",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"RenderQueue"},
                    responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            ),
            @OpenApi(summary = "Delete tasks from the P4 Search render queue",
                    description = "Deletes all tasks from the P4 Search render queue.",
                    operationId = "deleteQueue",
                    path = "/render/queue",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = {"RenderQueue"},
                    responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            ),
            @OpenApi(summary = "Poll tasks from the P4 Search render queue",
                    description = "Polls task from the P4 Search render queue.",
                    operationId = "pollQueue",
                    path = "/render/queue/poll",
                    security = {@OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"RenderQueue"},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "204", content = @OpenApiContent(from = ReturnModel.class))}
            ),
            @OpenApi(summary = "List all registered workers",
                    description = "List all registered workers.",
                    operationId = "workerList",
                    path = "/render/worker",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"RenderQueue"},
                    responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            ),
            @OpenApi(summary = "P4 Search worker registration",
                    description = "Used by the P4 Render worker to register with P4 Search.",
                    operationId = "workerRegister",
                    path = "/render/worker/register",
                    security = {@OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"RenderQueue"},
                    responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            )
    })
    public static void routes() {
        LOGGER.info("Loading RenderController.");
        Runnable checkWorkers = RenderController::purgeWorkers;
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // Runs once right away and then every 5 minutes after the previous run ends, so an idle
        // worker is dropped between 11 and about 16 minutes after its last contact.
        scheduler.scheduleWithFixedDelay(checkWorkers, 0, 5, TimeUnit.MINUTES);

        ApiBuilder.path("api/{ver}/render", () -> {
            ApiBuilder.path("worker", () -> {
                ApiBuilder.get(RenderController::getWorkers, Role.ADMIN_PLUS());
                // Register and poll accept only Role.X_AUTH, the API-key role used by workers,
                // while listing and clearing need ADMIN_PLUS.
                ApiBuilder.get("register", RenderController::register, new RouteRole[]{Role.X_AUTH});
            });
            ApiBuilder.path("queue", () -> {
                ApiBuilder.get(RenderController::getQueue, Role.ADMIN_PLUS());
                ApiBuilder.delete(RenderController::clearQueue, Role.ADMIN_PLUS());
                ApiBuilder.get("poll", RenderController::poll, new RouteRole[]{Role.X_AUTH});
            });
        });
    }

    /**
     * Get the registered render workers
     * @param ctx Context
     */
    public static void getWorkers(Context ctx) {
        ReturnModel.ok(workers, ctx);
    }

    /**
     * Get a list of tasks from the render queue
     * @param ctx Context
     */
    public static void getQueue(Context ctx) {
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();
        List<Task> list = queue.list();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Clear the render queue
     * @param ctx Context
     * @throws IOException If task queue fails to clear
     */
    public static void clearQueue(Context ctx) throws IOException {
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();
        queue.clear();
        ReturnModel.ok(ctx);
    }

    /**
     * Poll for jobs
     *
     * @param ctx A Javalin Context for handling HTTP requests and responses.
     * @throws HSRequestException If the P4Render version does not match the P4Search version.
     */
    public static synchronized void poll(Context ctx) throws HSRequestException {

        // The version check comes before registration, so a worker with a mismatched version is
        // never recorded as active.
        checkVersion(ctx);

        registerWorker(ctx);
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();
        if (!queue.hasTasks()) {
            ReturnModel.noContent(ctx);
            return;
        }
        Task task = queue.poll();
        // Even after hasTasks is true, a null from poll is answered with the same 204 No Content.
        if (task == null) {
            ReturnModel.noContent(ctx);
            return;
        }
        if (task instanceof RenderTask renderTask) {
            RenderRequestModel model = renderTask.getModel();
            try {
                LOGGER.info("Polling Render task: " + renderTask.getID());
                // The task is taken out of the queue journal as well; if that fails the error is
                // only logged and the model is still returned to the worker.
                QueueID.RENDER_QUEUE.getQueue().getJnl().remove(task);
            } catch (IOException e) {
                LOGGER.error("Failed to remove render task: " + renderTask.getID(), e);
            }
            ReturnModel.ok(model, ctx);
        } else {
            // The task has already been taken off the queue by poll, so answering with an error
            // here does not put it back.
            ReturnModel.error("Not a RenderTask.", ctx);
        }
    }

    /**
     * Register a render worker
     * @param ctx Context
     * @throws HSRequestException If the P4Render version does not match the P4Search version
     */
    public static void register(Context ctx) throws HSRequestException {
        checkVersion(ctx);
        registerWorker(ctx);
        ReturnModel.ok(ctx);
    }

    /**
     * Throws before any other work is done, and the message carries both version strings so a
     * mismatch can be seen from the worker side.
     */
    private static void checkVersion(Context ctx) throws HSRequestException {

        String renderStr = ValidateParams.getRenderVersion(ctx);
        if (!ValidateParams.matchBuildVersion(renderStr)) {
            throw new HSRequestException("P4Search version: " + SystemConfigurations.getBuildVersion() + ", does not match P4Render version: " + renderStr);
        }
    }

    private static void registerWorker(Context ctx) {
        String ip = ctx.ip();
        long now = System.currentTimeMillis();
        // Put overwrites the previous time, so each call from the same IP refreshes that worker's
        // last-seen timestamp.
        workers.put(ip, now);
        LOGGER.debug("Register worker: " + ip);
    }

    /**
     * Counts any entry not yet purged, so a worker last seen up to about 16 minutes ago can still
     * make this true.
     */
    public static boolean hasWorkers() {
        return !workers.isEmpty();
    }

    private static void purgeWorkers() {
        LOGGER.info("Purging old workers...");
        // With the clock at 1,000,000 ms the cutoff is 340,000; an entry stamped 340,000 is
        // removed because of the <= test, while one stamped 340,001 stays.
        long old = System.currentTimeMillis() - TIME_LIMIT;
        workers.entrySet().removeIf(e -> e.getValue() <= old);
    }
}
