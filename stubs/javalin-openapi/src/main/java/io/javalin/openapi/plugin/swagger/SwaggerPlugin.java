// Stand-in for the javalin-openapi 7 Swagger plugin (io.javalin.community.openapi:javalin-swagger-plugin, not
// served by Maven Central): only the members P4Search calls. Not the javalin-openapi code.
package io.javalin.openapi.plugin.swagger;

import io.javalin.config.JavalinState;
import io.javalin.http.ContentType;
import io.javalin.http.NotFoundResponse;
import io.javalin.openapi.OpenApiLoader;
import io.javalin.plugin.Plugin;

import java.io.InputStream;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Javalin 7 plugin serving Swagger UI from the {@code org.webjars:swagger-ui} jar: the page at the UI path
 * lists one OpenAPI document per API version ({@code <documentation path>?v=<version>}, v1 first), and the
 * UI's files are served below the UI path.
 */
public class SwaggerPlugin extends Plugin<SwaggerConfiguration> {

    private static final String WEBJAR = "/META-INF/resources/webjars/swagger-ui/5.17.14/";

    /**
     * @param userConfig sets up the {@link SwaggerConfiguration}
     */
    public SwaggerPlugin(Consumer<SwaggerConfiguration> userConfig) {
        super(userConfig, new SwaggerConfiguration());
    }

    @Override
    public void onStart(JavalinState state) {
        String ui = pluginConfig.uiPath;
        String urls = new TreeSet<>(new OpenApiLoader().loadVersions()).stream().filter(v -> !v.isBlank())
                .map(v -> "{name: '" + v + "', url: '" + pluginConfig.documentationPath + "?v=" + v + "'}")
                .collect(Collectors.joining(", "));
        String page = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"UTF-8\">\n"
                + "<title>Swagger UI</title>\n"
                + "<link rel=\"stylesheet\" href=\"" + ui + "/swagger-ui.css\">\n</head>\n<body>\n"
                + "<div id=\"swagger-ui\"></div>\n"
                + "<script src=\"" + ui + "/swagger-ui-bundle.js\"></script>\n"
                + "<script src=\"" + ui + "/swagger-ui-standalone-preset.js\"></script>\n"
                + "<script>\nwindow.onload = () => { window.ui = SwaggerUIBundle({urls: [" + urls + "], "
                + "dom_id: '#swagger-ui', deepLinking: true, "
                + "presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset], layout: 'StandaloneLayout'}); };\n"
                + "</script>\n</body>\n</html>\n";
        state.routes.get(ui, ctx -> ctx.html(page), pluginConfig.roles);
        state.routes.get(ui + "/{file}", ctx -> {
            String file = ctx.pathParam("file");
            InputStream in = file.contains("..") ? null : SwaggerPlugin.class.getResourceAsStream(WEBJAR + file);
            if (in == null) {
                throw new NotFoundResponse(file);
            }
            String mime = ContentType.mimeTypeByExtension(file.substring(file.lastIndexOf('.') + 1));
            ctx.contentType(mime == null ? ContentType.OCTET_STREAM : mime).result(in);
        }, pluginConfig.roles);
    }
}
