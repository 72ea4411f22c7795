/*
 * Serves the two worker-facing ZBrush endpoints and tracks which workers are alive. routes mounts
 * register and poll under api/{ver}/zbrush. It also starts a single-thread scheduler that runs
 * purgeWorkers at once, then again five minutes after each run ends. Both handlers first reject a
 * mismatched worker version, then record the caller's IP with the current time in the shared
 * workers map. poll also takes the next task from the ZBRUSH queue and drops it from that queue's
 * journal, and hasWorkers reads the same map.
 */
package com.telsalix.search.controller;

import static com.telsalix.search.security.Role.X_AUTH;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;

import com.telsalix.search.Task;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.model.ZBrushRequestModel;
import com.telsalix.search.preview.ZBrushTask;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZBrushController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZBrushController.class);
    /**
     * 660,000 ms. With purges at minutes 5, 10 and 15, a worker last seen at minute 0 survives the
     * purges at 5 and 10 (cutoffs -6 and -1) and is dropped at 15 (cutoff 4), so removal lands 11
     * to 16 minutes after its last request.
     */
    private static final long TIME_LIMIT = 11 * 60 * 1000; // 11 minutes
    /**
     * Keyed by client IP and valued by last-request time in epoch ms; it is a ConcurrentHashMap
     * because request threads write to it while the scheduler thread removes from it.
     */
    private static Map<String, Long> workers = new ConcurrentHashMap<>();

    @OpenApis(value = {
            // ZBrushQueue
            @OpenApi(
                    summary = "Poll tasks from the P4 Search ZBrush export queue",
                    description = "Polls a task from the P4 Search ZBrush export queue.",
                    operationId = "pollZBrushQueue",
                    path = "/zbrush/queue/poll",
                    security = @OpenApiSecurity(name = "ApiKeyAuth"),
                    versions = {"v1.4", "v1.5"},
                    methods = HttpMethod.GET,
                    tags = {"ZBrushQueue"},
                    responses = {
                            @OpenApiResponse(status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "204",
                                    content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    summary = "P4 Search ZBrush worker registration",
                    description = "Used by the P4ZBrush worker to register with P4 Search.",
                    operationId = "zbrushWorkerRegister",
                    path = "/zbrush/worker/register",
                    security = @OpenApiSecurity(name = "ApiKeyAuth"),
                    versions = {"v1.4", "v1.5"},
                    methods = HttpMethod.GET,
                    tags = {"ZBrushQueue"},
                    responses = @OpenApiResponse(status = "200",
                            content = @OpenApiContent(from = ReturnModel.class))
            )
    })
    public static void routes() {
        LOGGER.info("Loading ZBrushController.");
        // Check workers every 5 minutes
        Runnable checkWorkers = ZBrushController::purgeWorkers;
        // Each call to routes starts another scheduler; scheduleWithFixedDelay waits five minutes
        // after a purge finishes before starting the next, so purges never overlap.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleWithFixedDelay(checkWorkers, 0, 5, TimeUnit.MINUTES);

        // The nested paths give api/{ver}/zbrush/worker/register and api/{ver}/zbrush/queue/poll,
        // both registered with the X_AUTH role.
        path("api/{ver}/zbrush", () -> {

            path("worker", () -> get("register",
                    ZBrushController::register, X_AUTH));

            path("queue", () -> get("poll",
                    ZBrushController::poll, X_AUTH));

        });
    }

    /**
     * Poll the API for the next task in the ZBRUSH queue
     *
     * @param ctx the request context
     */
    public static synchronized void poll(Context ctx) throws HSRequestException {
        // The version check runs before registration, so a mismatched worker throws and is never
        // recorded as live.
        checkVersion(ctx);
        registerWorker(ctx);
        DefaultQueue queue = QueueID.ZBRUSH_QUEUE.getQueue();
        // static synchronized locks the class, so no other poll here can take a task between this
        // check and queue.poll; the null check below still covers a queue that yields nothing.
        if (!queue.hasTasks()) {
            ReturnModel.noContent(ctx);
            return;
        }
        Task task = queue.poll();
        if (task == null) {
            ReturnModel.noContent(ctx);
            return;
        }
        if (task instanceof ZBrushTask zbrushTask) {
            ZBrushRequestModel model = zbrushTask.getModel();
            try {
                // Remove the task from the JNL
                LOGGER.info("Polling ZBrush task: " + zbrushTask.getID());
                // Removal from the journal follows the queue poll; if it throws, the failure is
                // only logged and the model is still returned to the worker.
                QueueID.ZBRUSH_QUEUE.getQueue().getJnl().remove(task);
            } catch (IOException e) {
                LOGGER.error("Failed to remove ZBrush task: " + zbrushTask.getID(), e);
            }
            ReturnModel.ok(model, ctx);
        } else {
            ReturnModel.error("Not a ZBrushTask.", ctx);
        }
    }

    /**
     * Register a worker with P4 Search.
     *
     * @param ctx the request context
     */
    public static void register(Context ctx) throws HSRequestException {
        checkVersion(ctx);
        registerWorker(ctx);
        ReturnModel.ok(ctx);
    }

    /**
     * Check if the render worker is the same version as
     * P4 Search.
     *
     * @param ctx the request context
     * @throws HSRequestException invalid render version
     */
    private static void checkVersion(Context ctx) throws HSRequestException {
        String versionStr = ValidateParams.getRenderVersion(ctx);
        // A mismatch throws HSRequestException naming both versions, which stops the handler
        // before any registration or queue access.
        if (!ValidateParams.matchBuildVersion(versionStr)) {
            throw new HSRequestException("P4Search version: " + SystemConfigurations.getBuildVersion() +
                    ", does not match P4ZBrush version: " + versionStr);
        }
    }

    /**
     * Register the worker in the ZBRUSH queue.
     *
     * @param ctx the inbound request
     */
    private static void registerWorker(Context ctx) {
        String ip = ctx.ip();
        long now = System.currentTimeMillis();
        // put overwrites, so repeated calls from one IP keep a single entry holding the newest
        // time, and workers sharing an IP count as one.
        workers.put(ip, now);
        LOGGER.debug("Register worker: " + ip);
    }

    /**
     * Check whether any workers are registered.
     *
     * @return true if workers are registered.
     */
    public static boolean hasWorkers() {
        return !workers.isEmpty();
    }

    /**
     * Remove workers that have not requested an update
     * after 11 minutes.
     */
    private static void purgeWorkers() {
        LOGGER.info("Purging old workers...");
        final long old = System.currentTimeMillis() - TIME_LIMIT;
        // Because the test is <=, a stamp exactly TIME_LIMIT old is removed; for example,
        // now=1,000,000 gives a cutoff of 340,000, which drops a worker stamped 340,000.
        workers.entrySet().removeIf(e -> e.getValue() <= old);
    }

}
