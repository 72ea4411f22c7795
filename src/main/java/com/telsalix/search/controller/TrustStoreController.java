/*
 * Exposes HTTP endpoints for managing certificate trust. The endpoints cover the trusted
 * certificate store and a separate set of pending, not yet trusted certificates. routes() nests
 * Javalin paths under api/{ver}/trust and binds each method/path pair to a static handler guarded
 * by Role.ADMIN_PLUS(). Each handler reads at most an alias path parameter, delegates the work to
 * the shared CertManager, and replies through ReturnModel.ok. A pending certificate moves into the
 * store through trustCert, so the two alias namespaces are handled by the same manager object.
 */
package com.telsalix.search.controller;

import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.CertManager;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.put;

public class TrustStoreController {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrustStoreController.class);

    /**
     * Fetched once when the class initialises and shared by every handler here, so a change made
     * through one endpoint is seen by the listing endpoints on later requests.
     */
    private static final CertManager CERT_MANAGER = CertManager.getInstance();

    /**
     * Holds only OpenAPI documentation, one entry per operation registered in routes(). Paths are
     * written without the api/{ver} prefix, and the versions list names the API versions the docs
     * are generated for. Editing a route below does not update these entries, so they must be
     * changed by hand to stay in step.
     */
    @OpenApis({
            @OpenApi(summary = "List all certificates in the trust store",
                    description = "TODO<br/>This API endpoint supports X-Auth-Token and bearer authentication for admins, and super users ",
                    operationId = "list-trusted",
                    path = "/trust/store",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"TrustStore"},
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                    }
            ),
            @OpenApi(summary = "Delete a trusted certificate by alias",
                    description = "TODO<br/>This API endpoint supports X-Auth-Token and bearer authentication for admins, and super users ",
                    operationId = "delete-trusted-cert",
                    path = "/trust/store/{alias}",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = {"TrustStore"},
                    pathParams = @OpenApiParam(name = "alias", description = "Certificate alias", required = true),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                    }),
            @OpenApi(summary = "Trust a pending certificate (by alias) and adding it to the TrustStore.",
                    description = "TODO<br/>This API endpoint supports X-Auth-Token and bearer authentication for admins, and super users ",
                    operationId = "trust-cert",
                    path = "/trust/store/{alias}",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.PUT,
                    tags = {"TrustStore"},
                    pathParams = @OpenApiParam(name = "alias", description = "Certificate alias", required = true),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                    }),
            @OpenApi(summary = "List all pending (untrusted) certificates",
                    description = "TODO<br/>This API endpoint supports X-Auth-Token and bearer authentication for admins, and super users ",
                    operationId = "list-pending",
                    path = "/trust/pending",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"TrustStore"},
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                    }),
            @OpenApi(summary = "Delete all pending (untrusted) certificates",
                    description = "TODO<br/>This API endpoint supports X-Auth-Token and bearer authentication for admins, and super users ",
                    operationId = "delete-all-pending",
                    path = "/trust/pending",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = {"TrustStore"},
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                    }),
            @OpenApi(summary = "Delete a pending (untrusted) certificate by alias",
                    description = "TODO<br/>This API endpoint supports X-Auth-Token and bearer authentication for admins, and super users ",
                    operationId = "delete-pending-cert",
                    path = "/trust/pending/{alias}",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = {"TrustStore"},
                    pathParams = @OpenApiParam(name = "alias", description = "Certificate alias", required = true),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                    })
    })
    public static void routes() {

        // Runs when routes() is called during server setup, so the message marks route
        // registration rather than any request.
        LOGGER.info("Loading TrustStoreController.");

        // Nested path() calls join their segments. For example, "api/{ver}/trust" plus "store"
        // plus "{alias}" yields api/{ver}/trust/store/{alias}. {ver} is a path parameter that none
        // of the handlers read.
        path("api/{ver}/trust", () -> {
            path("store", () -> {
                get(TrustStoreController::listStore, Role.ADMIN_PLUS());
                // PUT and DELETE share this {alias} segment and differ only by HTTP method. PUT
                // promotes a pending certificate, and DELETE removes one already in the store.
                path("{alias}", () -> {
                    put(TrustStoreController::trustCert, Role.ADMIN_PLUS());
                    delete(TrustStoreController::deleteCert, Role.ADMIN_PLUS());
                });
            });
            // Uses the same nesting as the store path, but here the DELETE without an alias clears
            // every pending certificate. The DELETE under {alias} removes a single one.
            path("pending", () -> {
                get(TrustStoreController::listPending, Role.ADMIN_PLUS());
                delete(TrustStoreController::clearPendingCerts, Role.ADMIN_PLUS());
                path("{alias}", () -> {
                    delete(TrustStoreController::deletePendingCert, Role.ADMIN_PLUS());
                });
            });
        });

    }

    /**
     * Replies with only the aliases, the key set of the map from getCerts(), never the certificate
     * bodies. A KeyStoreException from the manager is not caught here and leaves the handler, so
     * the client gets no ok reply.
     */
    public static void listStore(Context ctx) throws KeyStoreException {
        Map<String, Certificate> map = CERT_MANAGER.getCerts();
        ReturnModel.ok(map.keySet(), ctx);
    }

    public static void postCert(@NotNull Context ctx) throws KeyStoreException, CertificateException {
        byte[] bytes = ctx.bodyAsBytes();
        CERT_MANAGER.addX509CertificateToTrustStore(bytes);
        ReturnModel.ok(ctx);
    }

    /**
     * The alias is taken from the {alias} path segment via ValidateParams.getAlias before anything
     * is changed. The ok reply is sent only if trustPendingCert returns without throwing.
     */
    public static void trustCert(Context ctx) throws KeyStoreException {
        String alias = ValidateParams.getAlias(ctx);
        CERT_MANAGER.trustPendingCert(alias);
        ReturnModel.ok(ctx);
    }

    /**
     * Works on the trusted store, not the pending set. Like trustCert, it sends ok only after the
     * manager call completes normally.
     */
    public static void deleteCert(Context ctx) throws KeyStoreException {
        String alias = ValidateParams.getAlias(ctx);
        CERT_MANAGER.deleteCert(alias);
        ReturnModel.ok(ctx);
    }

    /**
     * Mirrors listStore for pending certificates and likewise returns only alias names. No checked
     * exception is declared, so this path has no KeyStoreException to surface.
     */
    public static void listPending(Context ctx) {
        Map<String, Certificate> map = CERT_MANAGER.listPendingCerts();
        ReturnModel.ok(map.keySet(), ctx);
    }

    /**
     * Removes one pending entry by the alias read from the path. The ok reply follows the manager
     * call, whatever that call did with an alias it does not hold.
     */
    public static void deletePendingCert(Context ctx) {
        String alias = ValidateParams.getAlias(ctx);
        CERT_MANAGER.deletePendingCert(alias);
        ReturnModel.ok(ctx);
    }

    /**
     * Takes no parameters and empties the whole pending set in a single manager call, then replies
     * ok.
     */
    public static void clearPendingCerts(Context ctx) {
        CERT_MANAGER.clearPending();
        ReturnModel.ok(ctx);
    }

}
