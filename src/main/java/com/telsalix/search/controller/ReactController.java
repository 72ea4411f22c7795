package com.telsalix.search.controller;

import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReactController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReactController.class);

    /**
     * Every GET under p4search redirects to "/". The requested path is logged but not kept in the
     * redirect.
     */
    public static void routes() {
        LOGGER.info("Loading ReactController.");
        //Redirect all routes starting with the path "p4search" to the root
        ApiBuilder.path("p4search", () -> {
            ApiBuilder.get(ReactController::react, Role.ALL());
        });
        // The bare p4search path has its own route above.
        ApiBuilder.path("p4search/*", () -> {
            ApiBuilder.get(ReactController::reactEx, Role.ALL());
        });

    }

    /**
     * Redirect /p4search to the root
     * @param ctx context
     */
    public static void react(Context ctx) {
        LOGGER.info("... REACT: " + ctx.method() + ":" + ctx.path());
        ctx.redirect("/");
    }

    /**
     * Redirect /p4search/* to the root
     * @param ctx context
     */
    public static void reactEx(Context ctx) {
        LOGGER.info("... REACT: " + ctx.method() + ":" + ctx.path());
        ctx.redirect("/");
    }

}
