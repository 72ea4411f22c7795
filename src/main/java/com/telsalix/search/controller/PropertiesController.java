/*
 * Serves GET api/{ver}/properties/helpUrl, which answers with the help documentation URL held in
 * the service's system configuration. The routes method registers the handler for every listed API
 * version, and helpUrl reads the configured value on each call and sends it through
 * ReturnModel.ok.
 */
package com.telsalix.search.controller;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesController extends AbstractController {

    /**
     * The constant LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesController.class);

    /**
     * The PropertiesController routes.
     */
    @OpenApi(
            summary = "Get P4 Search documentation",
            description = "Gets P4 Search Developer Guide for help.",
            operationId = "help",
            path = "/properties/helpUrl",
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = "Help",
            responses = {
                    @OpenApiResponse(
                            status = "200",
                            description = "Redirects to help url."
                    )
            }
    )
    public static void routes() {
        LOGGER.info("Loading PropertiesController.");
        // The handler is open to every role returned by Role.ALL().
        ApiBuilder.path("api/{ver}/properties/helpUrl", () -> ApiBuilder.get(PropertiesController::helpUrl, Role.ALL()));
    }

    /**
     * Returns the P4 Search documentation URL.
     *
     * @param ctx Javalin context
     */
    public static void helpUrl(final Context ctx) {
        // The URL is read from configuration on each request rather than cached in this class.
        String url = SystemConfigurations.service().getHelpUrl();
        ReturnModel.ok(url, ctx);
    }


}
