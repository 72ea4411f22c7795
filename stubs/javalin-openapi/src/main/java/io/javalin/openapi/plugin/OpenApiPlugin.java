// Stand-in for the javalin-openapi 7 plugin (io.javalin.community.openapi:javalin-openapi-plugin, not served by
// Maven Central): only the members P4Search calls. Not the javalin-openapi code.
package io.javalin.openapi.plugin;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.config.JavalinState;
import io.javalin.http.ContentType;
import io.javalin.http.NotFoundResponse;
import io.javalin.openapi.OpenApiLoader;
import io.javalin.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Javalin 7 plugin serving the OpenAPI documents the annotation processor generated at build time
 * (classpath {@code openapi-plugin/openapi-<version>.json}), one per API version, at
 * {@code <documentation path>?v=<version>} (default {@code v1}), completed by the definition
 * configuration and passed through the definition processor.
 */
public class OpenApiPlugin extends Plugin<OpenApiPluginConfiguration> {

    private static final String DEFAULT_VERSION = "v1";

    /**
     * @param userConfig sets up the {@link OpenApiPluginConfiguration}
     */
    public OpenApiPlugin(Consumer<OpenApiPluginConfiguration> userConfig) {
        super(userConfig, new OpenApiPluginConfiguration());
    }

    @Override
    public void onStart(JavalinState state) {
        ObjectMapper mapper = new ObjectMapper().setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY);
        Map<String, String> documents = new HashMap<>();
        new OpenApiLoader().loadOpenApiSchemes().forEach((version, json) -> {
            if (version.isBlank()) {
                return;
            }
            try {
                ObjectNode document = (ObjectNode) mapper.readTree(json);
                DefinitionConfiguration definition = new DefinitionConfiguration();
                pluginConfig.definitionConfiguration.accept(version, definition);
                definition.applyTo(document, mapper);
                documents.put(version, pluginConfig.definitionProcessor.apply(document));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Bad OpenAPI document for " + version, e);
            }
        });
        state.routes.get(pluginConfig.documentationPath, ctx -> {
            String version = ctx.queryParam("v");
            String document = documents.get(version == null ? DEFAULT_VERSION : version);
            if (document == null) {
                throw new NotFoundResponse("No OpenAPI document for version " + version);
            }
            ctx.contentType(ContentType.APPLICATION_JSON).result(document);
        }, pluginConfig.roles);
    }
}
