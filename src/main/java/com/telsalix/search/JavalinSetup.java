package com.telsalix.search;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.security.Role;

import io.javalin.community.ssl.SslPlugin;
import io.javalin.config.JavalinConfig;
import io.javalin.http.staticfiles.Location;
import io.javalin.openapi.JsonSchemaLoader;
import io.javalin.openapi.JsonSchemaResource;
import io.javalin.openapi.OpenApiInfo;
import io.javalin.openapi.OpenApiServer;
import io.javalin.openapi.plugin.OpenApiPlugin;
import io.javalin.openapi.plugin.swagger.SwaggerPlugin;
import io.javalin.plugin.bundled.CorsPluginConfig;
import io.javalin.plugin.bundled.GlobalHeadersConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Javalin setup
 *
 */
public class JavalinSetup {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavalinSetup.class);

    /**
     * Runs inside Javalin.create before the filters from Main are added, and reads
     * SystemConfigurations once, so a changed protocol, port, origin or keystore only takes effect
     * after a restart.
     */
    public static void config(JavalinConfig config) {
        LOGGER.info("Starting Javalin...");
        config.http.defaultContentType = "application/json";

        // With both router flags set, "/api//x/" matches the same route as "/api/x".
        config.router.treatMultipleSlashesAsSingleSlash = true;
        config.router.ignoreTrailingSlashes = true;

        // Serve the static client files from the classpath
        config.staticFiles.add("/public", Location.CLASSPATH);
        config.startup.showJavalinBanner = true;

        // Using HTTPS?
        String protocol = SystemConfigurations.service().getProtocol();
        // The comparison is exact and case-sensitive: "HTTPS", null or any other value leaves the
        // server on plain HTTP.
        if ("https".equals(protocol)) {
            String location = SystemConfigurations.service().getKeystoreLocation();
            String password = SystemConfigurations.service().getKeystorePass();

            SslPlugin sslPlugin = new SslPlugin(conf -> {
                conf.keystoreFromPath(location, password);
                // With insecure off the SSL plugin adds no plain HTTP connector, so the configured
                // port serves HTTPS only.
                conf.insecure = false;
                conf.host = SystemConfigurations.service().getHost();
                conf.securePort = SystemConfigurations.service().getP4searchPort();
            });
            config.registerPlugin(sslPlugin);
        }

        // OpenAPI plugin
        String docsPath = "/openapi";
        // The OpenAPI and Swagger plugins must share docsPath, or the UI loads no definition.
        OpenApiPlugin openApiPlugin = new OpenApiPlugin(conf -> {
            conf.withDocumentationPath(docsPath);

            // protect the openapi.json
            conf.withRoles(Role.ALL());

            // Called once per documented version; that version also ends up in the server URL
            // built by getServer.
            conf.withDefinitionConfiguration((version, definition) -> {
                definition.info(JavalinSetup::getOpenApiInfo);
                definition.server((openApiServer) -> getServer(openApiServer, version));

                definition.withBasicAuth("BasicAuth");
                definition.withBearerAuth("BearerAuth");
                // The API key scheme reads its token from the X-Auth-Token request header.
                definition.withApiKeyAuth("ApiKeyAuth", "X-Auth-Token");
            });

            conf.withDefinitionProcessor(JavalinSetup::getDefinitionProcessor);
        });
        config.registerPlugin(openApiPlugin);

        SwaggerPlugin swaggerPlugin = new SwaggerPlugin(conf -> {
            conf.withUiPath("/swagger");
            conf.withDocumentationPath(docsPath);
            // protect the swagger UI
            conf.withRoles(Role.ALL());
        });
        config.registerPlugin(swaggerPlugin);

        for (JsonSchemaResource jsonSchema : new JsonSchemaLoader().loadGeneratedSchemes()) {
            System.out.println(jsonSchema.getName());
            System.out.println(jsonSchema.getContentAsString());
        }

        // Both callbacks run during configuration, reading SystemConfigurations at that moment.
        config.bundledPlugins.enableCors(JavalinSetup::allowedOrigins);
        config.bundledPlugins.enableGlobalHeaders(JavalinSetup::globalHeaders);
        // Expose all the routes - protect the route report
        config.bundledPlugins.enableRouteOverview("routes", Role.ALL());
        // Routes are registered last, after every plugin they depend on.
        config.routes.apiBuilder(JavalinEndpoints::routes);
    }

    /**
     * Sets the global security headers: CSP, X-Frame-Options, X-Content-Type-Options
     * and, when using HTTPS, Strict-Transport-Security.
     *
     * @param globalHeadersConfig the config
     */
    @SuppressWarnings({"deprecation", "java:S1874"})
    private static void globalHeaders(GlobalHeadersConfig globalHeadersConfig) {
        globalHeadersConfig.contentSecurityPolicy(globalCSP());
        globalHeadersConfig.xFrameOptions(GlobalHeadersConfig.XFrameOptions.DENY);
        globalHeadersConfig.xContentTypeOptionsNoSniff();

        String protocol = SystemConfigurations.service().getProtocol();
        // HSTS is sent only when the same exact "https" check passes, because over plain HTTP
        // browsers ignore it.
        if ("https".equals(protocol)) {
            // HSTS ensures that your website is only accessed via HTTPS, ensuring security of the cookie.
            globalHeadersConfig.strictTransportSecurity(
                    Duration.ofDays(365 * 2),
                    true
            );
        }
    }

    /**
     * @return the global CSP header string
     */
    private static String globalCSP() {
        // This hash permits exactly one inline script; if that script's text changes, the hash
        // must be recomputed or the browser blocks it.
        String swaggerHash = "sha256-kwYOZW7uQ8l3wKe/ghlgLEXBY67gzB2uz9xXVAsZ3SY=";

        // Each directive ends with ';' except the last. Scripts get no 'unsafe-inline' here, only
        // the hash above.
        return "default-src 'self';" +
                "script-src 'self' 'unsafe-eval' '" + swaggerHash + "' https://unpkg.com;" +
                "style-src 'self' 'unsafe-inline' https://unpkg.com;" +
                "connect-src 'self' data: blob: https://unpkg.com;" +
                "img-src 'self'  data: blob: https://unpkg.com https://*.openstreetmap.org;" +
                "base-uri 'self';" +
                "form-action 'self'";
    }

    /**
     * @return the Swagger CSP header string for accessing the SwaggerUI page
     */
    public static String swaggerCSP() {
        // Looser than globalCSP: it allows inline scripts and the Swagger validator host, for
        // pages that serve the Swagger UI.
        return "default-src 'self'; " +
                "script-src 'self' 'unsafe-inline' 'unsafe-eval' https://unpkg.com https://validator.swagger.io; " +
                "style-src 'self' 'unsafe-inline' https://unpkg.com https://validator.swagger.io; " +
                "img-src 'self' data: blob: https://unpkg.com https://validator.swagger.io; " +
                "font-src 'self' https://unpkg.com https://validator.swagger.io; " +
                "connect-src 'self' data: blob: https://unpkg.com https://validator.swagger.io; " +
                "base-uri 'self'; " +
                "form-action 'self'";
    }

    /**
     * Adds the CORS rule: the configured allowed origins, or the external URL
     * when none are configured, with credentials and the exposed headers.
     *
     * @param corsConfig the CORS config to be set up
     */
    private static void allowedOrigins(CorsPluginConfig corsConfig) {
        // get the entries from system configurations
        List<String> origins = SystemConfigurations.service().getAllowedOrigin();
        // Both lists come from configuration at startup. Each exposed header is added to whichever
        // rule is built below.
        List<String> exposeHeaders = SystemConfigurations.service().getExposedHeaders();

        // With no configured origins, only the external URL may make credentialed cross-origin
        // calls. CORS forbids a wildcard origin when credentials are allowed, so hosts are listed
        // one by one.
        if (origins.isEmpty()) {
            corsConfig.addRule(corsContainer -> {
                corsContainer.allowHost(SystemConfigurations.service().getExternalUrl());
                corsContainer.allowCredentials = true;
                exposeHeaders.forEach(corsContainer::exposeHeader);
            });
        } else {
            corsConfig.addRule(r -> {
                origins.forEach(r::allowHost);
                r.allowCredentials = true;
                exposeHeaders.forEach(r::exposeHeader);
            });
        }
    }

    /**
     * Provides the title, description, contact, licence and build version
     * for the openapi.json
     *
     * @param openApiInfo the OpenApiInfo object to fill in
     */
    private static void getOpenApiInfo(OpenApiInfo openApiInfo) {
        openApiInfo
                .title("Helix Search REST API")
                .summary("OpenAPI documentation for Helix Search REST API")
                .description("Helix Search service indexes Helix Core metadata and file content.<br/>" +
                        "It allows searching for code, libraries, and images using " +
                        "thumbnail generation and Artificial Intelligence (AI) tags for a wide range of " +
                        "digital assets.")
                .termsOfService("https://www.vendor.example/license-agreements")
                .withContact(openApiContact -> openApiContact
                        .name("Vendor Support").url("https://www.vendor.example/support"))
                .withLicense(openApiLicense -> openApiLicense
                        .name("Software license agreement for Helix Search")
                        .identifier("Vendor EULA")
                        .url("https://www.vendor.example/doc.current/user/p4search_license.txt"))
                .version(SystemConfigurations.getBuildVersion());
    }

    /**
     * @param openApiServer the server config object to set
     * @param version       the version string
     */
    private static void getServer(OpenApiServer openApiServer, String version) {
        String external = SystemConfigurations.service().getExternalUrl();
        try {
            URL extURL = new URL(external);
            String protocol = extURL.getProtocol();
            String host = extURL.getHost();
            // fall back to the protocol's default port when the URL has none
            int portNumber = extURL.getPort() != -1 ? extURL.getPort() : extURL.getDefaultPort();
            // The port is always written out, even when it is the default.
            openApiServer.url(protocol + "://" + host + ":" + portNumber + "/api/" + version);
        } catch (MalformedURLException e) {
            // we don't expect this to happen when P4Search starts
            LOGGER.error("Bad external URL: " + e.getLocalizedMessage());
        }
    }

    /**
     * @param content the ObjectNode for the data to process
     * @return the ObjectNode as a String
     */
    private static String getDefinitionProcessor(ObjectNode content) {
        // The definition is served as this pretty-printed JSON text.
        return content.toPrettyString();
    }
}
