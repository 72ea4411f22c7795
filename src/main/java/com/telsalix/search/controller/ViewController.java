/*
 * Registers the api/{ver}/view routes, all restricted to Role.USER_PLUS, and answers each one with
 * stored data for a single Perforce depot file. Most handlers take a depot path from a path
 * parameter, a query parameter or a JSON body, choose a response content type, and pass both to
 * getData. getData opens a connection for the request, reads the attribute named by a tag from
 * that file, and writes the bytes as the response. The asset route instead streams the file's own
 * content: it stats the file first for its size and name, then sends either the whole file or one
 * requested byte range. The class holds no state other than its logger.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.model.ViewAttributeRequestModel;
import com.telsalix.search.model.ViewRequestModel;
import com.telsalix.search.model.ZBrushExportRequestModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.ContentType;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every handler is static and takes only the Javalin Context, so routes() can bind them as method
 * references without creating an instance.
 */
public class ViewController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewController.class);

    /**
     * These annotations only describe the routes for the generated OpenAPI document. The real
     * binding is done in the body of routes(), so a path, HTTP method or version changed in one
     * place has to be changed in the other by hand.
     */
    @OpenApis({
            @OpenApi(
                    deprecated = true,
                    summary = "Displays generated thumbnail for a file (Deprecated will be removed)",
                    description = "Displays generated thumbnail for a file, typically 240px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/thumb",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View thumbnail"},
                    queryParams = {@OpenApiParam(name = "file", description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1")},
                    responses = {@OpenApiResponse(status = "200", description = "Thumbnail for the file."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "404", description = """
                                    <pre>{<br/>  "status": {<br/>    "code": 404,<br/>    "message": "Thumbnail not found."<br/>  }<br/>}</pre>""")}
            ),
            @OpenApi(
                    summary = "Displays generated thumbnail for a file",
                    description = "Displays generated thumbnail for a file, typically 240px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/thumb/{file}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View thumbnail"},
                    pathParams = {@OpenApiParam(name = "file", required = true, description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1")},
                    responses = {@OpenApiResponse(status = "200", description = "Thumbnail for the file."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))}
            ),
            @OpenApi(
                    summary = "Displays generated thumbnail for a file",
                    description = "Displays generated thumbnail for a file, typically 240px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/thumb",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"View thumbnail"},
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1</li><br/></ul></pre>",
                            content = @OpenApiContent(from = ViewRequestModel.class)),
                    responses = {
                            @OpenApiResponse(status = "200", description = "Thumbnail for the file."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(deprecated = true, summary = "Displays generated preview for a file (Deprecated will be removed)",
                    description = "Displays generated preview for a file, typically 1440px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/preview",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View preview"},
                    queryParams = {@OpenApiParam(name = "file", description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1")},
                    responses = {@OpenApiResponse(status = "200", description = "Preview for the file."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "404", description = """
                                    <pre>{<br/>  "status": {<br/>    "code": 404,<br/>    "message": "Thumbnail not found."<br/>  }<br/>}</pre>""")}
            ),
            @OpenApi(
                    summary = "Displays generated preview for a file",
                    description = "Displays generated preview for a file, typically 1440px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/preview/{file}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View preview"},
                    pathParams = {@OpenApiParam(name = "file", required = true, description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1")},
                    responses = {@OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))}
            ),
            @OpenApi(
                    summary = "Displays generated preview for a file",
                    description = "Displays generated preview for a file, typically 1440px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/preview",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"View preview"},
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1</li><br/></ul></pre>",
                            content = @OpenApiContent(from = ViewRequestModel.class)),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    summary = "Displays generated 3D model for an asset",
                    description = "Displays generated 3D model for an asset, typically a GLB with decimated polygons. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/model",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"View model"},
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/vector/star-wars-vader-tie-fighter.fbx#1</li><br/></ul></pre>",
                            content = @OpenApiContent(from = ViewRequestModel.class)),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    summary = "Download the raw content of a depot file",
                    description = "Streams the raw file bytes for a depot path. Supports HTTP Range requests (RFC 7233) for partial/resumable downloads of large files. Supports x-auth and bearer token. Users, admins and super users can access.",
                    path = "/view/asset/{file}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View asset"},
                    pathParams = {@OpenApiParam(name = "file", required = true, description = "Perforce depot path without revision, e.g. //depot/main/assets/char.fbx. Revision must be supplied via the rev query parameter.")},
                    queryParams = {@OpenApiParam(name = "rev", required = true, description = "Revision number. Must be supplied as a query parameter; embedding revision in the path with # returns 400. E.g. 3")},
                    responses = {
                            @OpenApiResponse(status = "200", description = "Full file content."),
                            @OpenApiResponse(status = "206", description = "Partial file content (Range request)."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "404", description = "File not found."),
                            @OpenApiResponse(status = "416", description = "Range Not Satisfiable.")
                    }
            ),
            @OpenApi(
                    summary = "Displays generated ribbon for an asset",
                    description = "Displays generated ribbon for an asset, a ribbon is a set of thumbnails for video/3D file, stored as a JPG/WEBP. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/ribbon",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"View ribbon"},
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/vector/star-wars-vader-tie-fighter.fbx#1</li><br/></ul></pre>",
                            content = @OpenApiContent(from = ViewRequestModel.class)),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    summary = "Returns a whitelisted text/JSON attribute for an asset",
                    description = "Returns the raw value of one of the authorized text/JSON attributes for a depot file — the same whitelist /update/attributes accepts writes for (dam_scene_stats, dam_scene_refs, dam_ribbon_json, blur). 400 if 'attribute' is not on that list. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/attribute",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"View attribute"},
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/vector/star-wars-vader-tie-fighter.fbx#1</li><br/><li><b>attribute:</b> One of dam_scene_stats, dam_scene_refs, dam_ribbon_json, blur.</li><br/></ul></pre>",
                            content = @OpenApiContent(from = ViewAttributeRequestModel.class)),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "400", description = "'attribute' is missing or not on the authorized list.", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "404", description = "No such attribute set for this asset.")
                    }
            ),
            @OpenApi(
                    summary = "Displays a ZBrush-exported mesh for an asset",
                    description = "Displays the mesh attribute written by a completed ZBrush export (currently OBJ only), keyed by the sourceAttribute recorded on the render job. Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/zbrush-export",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.4", "v1.5"},
                    methods = HttpMethod.POST,
                    tags = {"View ZBrush export"},
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/sculpt.ztl#1</li><br/><li><b>sourceAttribute:</b> Attribute written by the ZBrush export. E.g. zbrush_obj_export</li><br/></ul></pre>",
                            content = @OpenApiContent(from = ZBrushExportRequestModel.class)),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            )
    })
    public static void routes() {
        LOGGER.info("Loading ViewController.");
        // All paths below are relative to this prefix, so "thumb" is served at
        // api/{ver}/view/thumb. Each route passes Role.USER_PLUS as its permitted roles.
        ApiBuilder.path("api/{ver}/view", () -> {
            // The thumb and preview families each have three entry points: a query-parameter GET,
            // a path-parameter GET and a JSON POST. Within a family, all three end in the same
            // getData call with the same tag.
            ApiBuilder.get("thumb", ViewController::viewThumbQuery, Role.USER_PLUS());
            ApiBuilder.get("thumb/{file}", ViewController::viewThumbPath, Role.USER_PLUS());
            ApiBuilder.post("thumb", ViewController::viewThumbPost, Role.USER_PLUS());
            ApiBuilder.get("preview", ViewController::viewPreviewQuery, Role.USER_PLUS());
            ApiBuilder.get("preview/{file}", ViewController::viewPreviewPath, Role.USER_PLUS());
            ApiBuilder.post("preview", ViewController::viewPreviewPost, Role.USER_PLUS());
            ApiBuilder.post("model", ViewController::viewModelPost, Role.USER_PLUS());
            ApiBuilder.post("ribbon", ViewController::viewRibbonPost, Role.USER_PLUS());
            ApiBuilder.post("attribute", ViewController::viewAttributePost, Role.USER_PLUS());
            ApiBuilder.post("zbrush-export", ViewController::viewZBrushExportPost, Role.USER_PLUS());
            // Unlike the other routes, asset serves the depot file's content rather than a stored
            // attribute, and it is exposed only as a GET with a path parameter.
            ApiBuilder.get("asset/{file}", ViewController::viewAssetPath, Role.USER_PLUS());
        });
    }

    /**
     * Reads the depot path from the {file} segment and returns the "thumb" attribute as PNG. A
     * missing or empty value is rejected in getData, not here.
     */
    public static void viewThumbPath(Context ctx) throws P4JavaException, HSException {
        String file = ctx.pathParam("file");
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    /**
     * The JSON body is parsed and checked by ValidateParams before the depot path is read from it.
     * The rest of the flow matches viewThumbPath.
     */
    public static void viewThumbPost(Context ctx) throws P4JavaException, HSException {
        ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        String file = viewRequestModel.getDepotFile();
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    /**
     * ctx.queryParam returns null when "file" is absent. getData's isEmpty check turns that null
     * into a request error.
     */
    @Deprecated
    public static void viewThumbQuery(Context ctx) throws P4JavaException, HSException {
        String file = ctx.queryParam("file");
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    /**
     * The content type is not fixed as it is for thumbnails. It comes from the tenant's configured
     * preview format, so the same stored "preview" bytes are labelled to match that tenant's
     * setting.
     */
    public static void viewPreviewPath(Context ctx) throws P4JavaException, HSException {
        String file = ctx.pathParam("file");
        // The tenant is resolved from the request context, so two requests for the same file can
        // get different content types under different tenants.
        PreviewTypes format = SystemConfigurations.tenant(ctx).getPreviewFormat();
        ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    /**
     * This is the body-based variant of viewPreviewPath. It parses the request model first, then
     * resolves the tenant format the same way.
     */
    public static void viewPreviewPost(Context ctx) throws P4JavaException, HSException {
        ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        String file = viewRequestModel.getDepotFile();
        PreviewTypes format = SystemConfigurations.tenant(ctx).getPreviewFormat();
        ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    /**
     * A model is served as application/octet-stream whatever its real format, so clients must know
     * the format on their own.
     */
    public static void viewModelPost(Context ctx) throws P4JavaException, HSException {
        ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        String file = viewRequestModel.getDepotFile();
        getData(file, "model", ctx, ContentType.APPLICATION_OCTET_STREAM);
    }

    /**
     * This is the query-parameter variant of preview. A missing "file" parameter yields null,
     * which getData rejects.
     */
    @Deprecated
    public static void viewPreviewQuery(Context ctx) throws P4JavaException, HSException {
        String file = ctx.queryParam("file");
        PreviewTypes format = SystemConfigurations.tenant(ctx).getPreviewFormat();
        ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    /**
     * The tag here is "dam_ribbon", which differs from the route name "ribbon". Renaming the route
     * does not change which attribute is read.
     */
    public static void viewRibbonPost(Context ctx) throws P4JavaException, HSException {
        ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        String file = viewRequestModel.getDepotFile();
        getData(file, "dam_ribbon", ctx, ContentType.APPLICATION_OCTET_STREAM);
    }

    /**
     * The attribute name sent by the client becomes the tag directly, so any value that gets past
     * getViewAttributeRequestModel is looked up as given.
     */
    public static void viewAttributePost(Context ctx) throws P4JavaException, HSException {
        ViewAttributeRequestModel req = ValidateParams.getViewAttributeRequestModel(ctx);
        // Only "blur" is sent as text/plain; every other attribute is labelled application/json. A
        // value of "dam_scene_stats", for example, gets application/json.
        ContentType type = "blur".equals(req.getAttribute()) ? ContentType.TEXT_PLAIN : ContentType.APPLICATION_JSON;
        getData(req.getDepotFile(), req.getAttribute(), ctx, type);
    }

    /**
     * The client names the attribute through sourceAttribute, and it is returned as octet-stream
     * without any check in this method.
     */
    public static void viewZBrushExportPost(Context ctx) throws P4JavaException, HSException {
        ZBrushExportRequestModel req = ValidateParams.getZBrushExportRequestModel(ctx);
        getData(req.getDepotFile(), req.getSourceAttribute(), ctx, ContentType.APPLICATION_OCTET_STREAM);
    }

    /**
     * Streams the content of one exact revision and supports a single HTTP byte range. The depot
     * path and the revision arrive separately and are joined before the file is looked up.
     */
    public static void viewAssetPath(Context ctx) throws P4JavaException, HSException {
        String file = ctx.pathParam("file");
        // isEmpty is true for both null and "", and either one gives a request error before any
        // connection is opened.
        if (StringUtils.isEmpty(file)) {
            throw new HSRequestException("No file parameter specified");
        }
        // A path that already carries "#" is refused outright, so the revision can only come from
        // the rev parameter and is never given twice.
        if (file.contains("#")) {
            throw new HSRequestException("Revision must be supplied via the rev query parameter, not embedded in the path");
        }
        // rev is appended exactly as sent; this method does not check whether it is numeric.
        String rev = ctx.queryParam("rev");
        if (StringUtils.isEmpty(rev)) {
            throw new HSRequestException("No revision specified");
        }
        // For example, path //depot/main/assets/char.fbx and rev=3 become
        // //depot/main/assets/char.fbx#3.
        file = file + "#" + rev;

        // The same spec is used for both the stat call and the later content read, so both act on
        // the same revision.
        IFileSpec spec = new FileSpec(file);
        // try-with-resources closes the connection on every exit path, including the early 416
        // return and any exception.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // Fetch metadata up-front so we can compute Content-Length and serve Range
            // requests.
            IExtendedFileSpec fstat;
            try {
                fstat = P4JavaHelper.getFileStat(p4, spec);
            } catch (HSRequestException e) {
                // Report any failed file lookup as 404.
                throw new HSNotFoundException(e);
            }
            // fileSize drives every range check and every Content-Length below, so it has to be
            // read before any header is written.
            long fileSize = fstat.getFileSize();

            // The file name is taken from the depot path returned by fstat, not from the request.
            // It serves as both the download name and the input for the MIME guess.
            String filename = P4JavaHelper.parseFileName(fstat.getDepotPathString());
            // guessContentTypeFromName works only from the name's extension and returns null for
            // an extension it does not recognise, which the fallback below handles.
            String mimeType = URLConnection.guessContentTypeFromName(filename);
            if (mimeType == null) {
                mimeType = ContentType.APPLICATION_OCTET_STREAM.getMimeType();
            }

            // Accept-Ranges is set before the Range header is parsed, so it appears on 200, 206
            // and 416 responses alike.
            ctx.header("Accept-Ranges", "bytes");
            ctx.header("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            ctx.contentType(mimeType);
            // Disable response compression for this route so Content-Length and
            // Content-Range describe the bytes actually sent.
            ctx.minSizeForCompression(Integer.MAX_VALUE);

            // Range handling starts only for a single range in the "bytes=" unit. A header
            // containing a comma, meaning several ranges, or a different unit gets the full 200
            // response.
            String rangeHeader = ctx.header("Range");
            if (rangeHeader != null && rangeHeader.startsWith("bytes=") && !rangeHeader.contains(",")) {
                String rangeSpec = rangeHeader.substring("bytes=".length());
                // The limit of 2 splits on the first dash only. "100-199" gives ["100","199"],
                // "500-" gives ["500",""], and "100" with no dash gives just ["100"].
                String[] parts = rangeSpec.split("-", 2);
                try {
                    // A suffix range such as "bytes=-500" leaves parts[0] empty. parseLong then
                    // throws, and the request falls through to a full 200 response instead of
                    // returning the last 500 bytes.
                    long start = Long.parseLong(parts[0].trim());
                    // If the end is missing or blank, the range runs to the last byte. For a file
                    // of 1000 bytes, "bytes=500-" gives end 999.
                    long end = parts.length > 1 && !parts[1].trim().isEmpty()
                            ? Long.parseLong(parts[1].trim())
                            : fileSize - 1L;
                    if (start < 0 || start >= fileSize || end < start) {
                        ctx.status(416);
                        ctx.header("Content-Range", "bytes */" + fileSize);
                        return;
                    }
                    // Clamp end to valid bounds (some clients request "bytes=0-" with
                    // no upper bound; we treat that as "to end of file").
                    end = Math.min(end, fileSize - 1L);
                    // The length is inclusive of both ends. For example, "bytes=100-199" on a
                    // 1000-byte file gives length 100, and "bytes=0-5000" is clamped to end 999,
                    // giving length 1000.
                    long length = end - start + 1L;
                    // For the 100-199 example, the response is 206 with Content-Range "bytes
                    // 100-199/1000" and Content-Length 100.
                    ctx.status(206);
                    ctx.header("Content-Range", "bytes " + start + "-" + end + "/" + fileSize);
                    ctx.header("Content-Length", String.valueOf(length));
                    // The connection is passed along with the start and length, so the helper
                    // reads exactly the bytes announced in Content-Range.
                    ctx.result(P4JavaHelper.printFileStream(p4, spec, start, length));
                    return;
                } catch (NumberFormatException e) {
                    // Malformed Range — fall through to a full response.
                    LOGGER.warn("Ignoring malformed Range header: {}", rangeHeader);
                }
            }

            // This full-content path is reached when there is no Range header, the header is not a
            // single "bytes=" range, or parsing failed with NumberFormatException.
            ctx.status(200);
            ctx.header("Content-Length", String.valueOf(fileSize));
            // Content-Length is the fstat size, and the stream call here passes 0L for both offset
            // and length rather than an explicit span.
            ctx.result(P4JavaHelper.printFileStream(p4, spec, 0L, 0L));
        }
    }

    /**
     * Shared reader for every attribute-based route. The tag chooses which attribute is read, the
     * caller decides the content type, and the whole value is held in memory as a byte array
     * before it is sent.
     */
    private static void getData(String file, String tag, Context ctx, ContentType type) throws
            P4JavaException, HSException {
        // isEmpty covers both a missing query parameter (null) and an empty string, and either one
        // is rejected before a connection is opened.
        if (StringUtils.isEmpty(file)) {
            throw new HSRequestException("No file parameter specified");
        }
        IFileSpec spec = new FileSpec(file);
        // The connection comes from the request context and is closed when the block exits,
        // including when either attribute call throws.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            int api_level = p4.getClientApiLevel();
            int server_level = p4.getServerVersion();
            byte[] bytes;
            // The first method is chosen only when both the server version and the client API
            // level are at or above their thresholds. For example, a server at 20241 with API
            // level 95 still takes the fetchAttribute branch.
            if (server_level >= 20241 && api_level >= 96) {
                bytes = P4JavaHelper.printAttribute(p4, spec, tag);
            } else {
                bytes = P4JavaHelper.fetchAttribute(p4, spec, tag);
            }
            // The content type and body are set only after a successful read, so a lookup failure
            // leaves no partial response.
            ctx.contentType(type);
            ctx.result(bytes);
        }
    }
}
