// Stand-in for the javalin-openapi 7 plugin (io.javalin.community.openapi:javalin-openapi-plugin, not served by
// Maven Central): only the members P4Search calls. Not the javalin-openapi code.
package io.javalin.openapi.plugin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.security.RouteRole;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Configuration of the {@link OpenApiPlugin}: where the documents are served, who may read them,
 * how each version's definition is completed and the final processing of each document.
 */
public class OpenApiPluginConfiguration {

    String documentationPath = "/openapi";
    RouteRole[] roles = new RouteRole[0];
    BiConsumer<String, DefinitionConfiguration> definitionConfiguration = (version, definition) -> { };
    Function<ObjectNode, String> definitionProcessor = ObjectNode::toPrettyString;

    /**
     * @param path the path the OpenAPI documents are served at
     */
    public void withDocumentationPath(String path) {
        this.documentationPath = path;
    }

    /**
     * @param roles the roles allowed to read the documents
     */
    public void withRoles(RouteRole... roles) {
        this.roles = roles;
    }

    /**
     * @param configuration called once per API version to set info, servers and security schemes
     */
    public void withDefinitionConfiguration(BiConsumer<String, DefinitionConfiguration> configuration) {
        this.definitionConfiguration = configuration;
    }

    /**
     * @param processor turns the completed document into the served JSON text
     */
    public void withDefinitionProcessor(Function<ObjectNode, String> processor) {
        this.definitionProcessor = processor;
    }
}
