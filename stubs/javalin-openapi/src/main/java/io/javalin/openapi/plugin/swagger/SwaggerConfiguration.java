// Stand-in for the javalin-openapi 7 Swagger plugin (io.javalin.community.openapi:javalin-swagger-plugin, not
// served by Maven Central): only the members P4Search calls. Not the javalin-openapi code.
package io.javalin.openapi.plugin.swagger;

import io.javalin.security.RouteRole;

/**
 * Configuration of the {@link SwaggerPlugin}: where the UI is served, the OpenAPI documents it shows
 * and who may open it.
 */
public class SwaggerConfiguration {

    String uiPath = "/swagger";
    String documentationPath = "/openapi";
    RouteRole[] roles = new RouteRole[0];

    /**
     * @param path the path of the Swagger UI page; its files are served below it
     */
    public void withUiPath(String path) {
        this.uiPath = path;
    }

    /**
     * @param path the path the OpenAPI plugin serves the documents at
     */
    public void withDocumentationPath(String path) {
        this.documentationPath = path;
    }

    /**
     * @param roles the roles allowed to open the UI
     */
    public void withRoles(RouteRole... roles) {
        this.roles = roles;
    }
}
