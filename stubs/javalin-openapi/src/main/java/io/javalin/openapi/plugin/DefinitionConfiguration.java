// Stand-in for the javalin-openapi 7 plugin (io.javalin.community.openapi:javalin-openapi-plugin, not served by
// Maven Central): only the members P4Search calls. Not the javalin-openapi code.
package io.javalin.openapi.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.openapi.ApiKeyAuth;
import io.javalin.openapi.BasicAuth;
import io.javalin.openapi.BearerAuth;
import io.javalin.openapi.OpenApiInfo;
import io.javalin.openapi.OpenApiServer;
import io.javalin.openapi.SecurityScheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The parts of one API version's OpenAPI document set at run time: info, servers and security schemes.
 */
public class DefinitionConfiguration {

    private OpenApiInfo info;
    private final List<OpenApiServer> servers = new ArrayList<>();
    private final Map<String, SecurityScheme> securitySchemes = new LinkedHashMap<>();

    /**
     * @param info fills in the document's info object
     */
    public void info(Consumer<OpenApiInfo> info) {
        this.info = new OpenApiInfo();
        info.accept(this.info);
    }

    /**
     * @param server fills in one more entry of the document's servers
     */
    public void server(Consumer<OpenApiServer> server) {
        OpenApiServer openApiServer = new OpenApiServer();
        server.accept(openApiServer);
        servers.add(openApiServer);
    }

    /**
     * @param schemeName name of an HTTP basic security scheme
     */
    public void withBasicAuth(String schemeName) {
        securitySchemes.put(schemeName, new BasicAuth());
    }

    /**
     * @param schemeName name of an HTTP bearer security scheme
     */
    public void withBearerAuth(String schemeName) {
        securitySchemes.put(schemeName, new BearerAuth());
    }

    /**
     * @param schemeName name of an API key security scheme
     * @param headerName the request header carrying the key
     */
    public void withApiKeyAuth(String schemeName, String headerName) {
        securitySchemes.put(schemeName, new ApiKeyAuth("header", headerName));
    }

    /**
     * Writes the configured parts into the document, replacing what the generated document had there.
     *
     * @param document the OpenAPI document
     * @param mapper   serialises the openapi-specification objects (nulls and empties left out)
     */
    void applyTo(ObjectNode document, ObjectMapper mapper) {
        if (info != null) {
            document.set("info", mapper.valueToTree(info));
        }
        if (!servers.isEmpty()) {
            document.set("servers", mapper.valueToTree(servers));
        }
        if (!securitySchemes.isEmpty()) {
            ObjectNode components = document.withObjectProperty("components");
            components.set("securitySchemes", mapper.valueToTree(securitySchemes));
        }
    }
}
