package com.telsalix.search.controller;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.model.UpdateAttributesRequestModel;
import com.telsalix.search.model.UpdateBinaryRequestModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.model.service.RenderFactory;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the update endpoints and handles them. Each handler checks the Perforce server version
 * before making any change and returns right after a 412 is sent.
 */
public class UpdateController {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateController.class);    

    @OpenApis(
    {
        @OpenApi(
            summary = "Update a preview image for a file revision",
            description =
                "Stores the generated preview image as a Perforce attribute on a submitted file revision, " +
                "regenerating the derived 'thumb' and 'blur' attributes from it. " +
                "Any logged-in user may call this endpoint; the service first verifies (via 'p4 protects -u' " +
                "for the calling user) that they have write access to the target file, then performs the " +
                "write itself using the service/index account. " +
                "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412.",
            path = "/update/preview",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = "v1.4",
            methods = {HttpMethod.POST},
            tags = { "Update preview" },            
            responses = {
              @OpenApiResponse(status = "200", description = "Preview attribute written."),
              @OpenApiResponse(status = "400", description = "Bad request.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "401",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "403", description = "Caller lacks Perforce write access to the target file.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "500",
              content = @OpenApiContent(from = ReturnModel.class))
            },
            requestBody = @OpenApiRequestBody(
                description = "multipart/form-data: depotFile (text, required) + rev (text, required) + preview (file, required)",
                content = @OpenApiContent(mimeType = "multipart/form-data")
            )
          ),
          @OpenApi(
            summary = "Update a ribbon image for a file revision",
            description =
                "Stores the generated ribbon (keyframe strip) as a Perforce attribute on a submitted " +
                "file revision. " +
                "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412. " +
                "Admins, super users, and X-Auth tokens only.",
            path = "/update/ribbon",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = "v1.4",
            methods = {HttpMethod.POST},
            tags = { "Update ribbon" },            
            responses = {
              @OpenApiResponse(status = "200", description = "Ribbon attribute written."),
              @OpenApiResponse(status = "400", description = "Bad request.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "401",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "403", description = "Caller is not ADMIN/SUPER/X-Auth.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "500",
              content = @OpenApiContent(from = ReturnModel.class))
            },
            requestBody = @OpenApiRequestBody(
                description = "multipart/form-data: depotFile (text, required) + rev (text, required) + ribbon (file, required)",
                content = @OpenApiContent(mimeType = "multipart/form-data")
            )
          ),
          @OpenApi(
            summary = "Update a 3D model for a file revision",
            description =
                "Stores the generated decimated 3D model (GLB) as a Perforce attribute on a submitted " +
                "file revision. " +
                "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412. " +
                "Admins, super users, and X-Auth tokens only.",
            path = "/update/model",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = "v1.4",
            methods = {HttpMethod.POST},
            tags = { "Update model" },            
            responses = {
              @OpenApiResponse(status = "200", description = "Model attribute written."),
              @OpenApiResponse(status = "400", description = "Bad request.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "401",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "403", description = "Caller is not ADMIN/SUPER/X-Auth.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "500",
              content = @OpenApiContent(from = ReturnModel.class))
            },
            requestBody = @OpenApiRequestBody(
                description = "multipart/form-data: depotFile (text, required) + rev (text, required) + model (file, required)",
                content = @OpenApiContent(mimeType = "multipart/form-data")
            )
          ),
          @OpenApi(
            summary = "Set text attributes on a file revision",
            description =
                "Sets one or more text/JSON attributes (dam_scene_stats, dam_scene_refs, dam_ribbon_json, blur) " +
                "and/or clears attributes on a submitted file revision. Operations are applied in " +
                "order: clear then set — a failure stops further operations. " +
                "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412. " +
                "Admins, super users, and X-Auth tokens only.",
            path = "/update/attributes",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.4", "v1.5"},
            methods = {HttpMethod.POST},
            tags = { "Update attributes" },            
            responses = {
              @OpenApiResponse(status = "200", description = "Attributes written/cleared. Body lists what was set/cleared."),
              @OpenApiResponse(status = "400", description = "Bad request (missing depotFile, unsupported attribute, invalid JSON).",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "401",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "403", description = "Caller is not ADMIN/SUPER/X-Auth.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "500",
              content = @OpenApiContent(from = ReturnModel.class))
            },
            requestBody = @OpenApiRequestBody(
                description = "<br/>"
                    + "<pre>"
                    + "multipart/form-data fields:"
                    + "<ul>"
                    + "<li><b>depotFile</b> (text, required): depot path, e.g. //depot/foo.fbx</li>"
                    + "<li><b>rev</b> (text, required): revision number, e.g. 3</li>"
                    + "<li><b>attribute</b> (text/JSON, optional): "
                    + "{ \"dam_scene_stats\": \"...\", \"dam_scene_refs\": \"...\", "
                    + "\"dam_ribbon_json\": \"...\", \"blur\": \"...\" }</li>"
                    + "<li><b>clearAttrs</b> (text/JSON, optional): "
                    + "[\"blur\"] -- also accepts preview, model, dam_ribbon, dam_scene_stats, dam_scene_refs, dam_ribbon_json, and zbrush_obj_export</li>"
                    + "</ul>"
                    + "At least one of attribute / clearAttrs is required. "
                    + "JSON body accepted: {depotFile, rev, attribute, clearAttrs}."
                    + "</pre>"                ,
                content = @OpenApiContent(mimeType = "multipart/form-data")
            )
          ),
          @OpenApi(
            summary = "Upload a ZBrush export for a file revision",
            description =
                "Stores the exported mesh (OBJ only) as a Perforce attribute on a submitted " +
                "file revision, then enqueues a render job on the existing render queue to produce " +
                "a preview/GLB from it. " +
                "Requires Helix Core server 2024.1+ (api_level >= 96); older servers receive 412. " +
                "Admins, super users, and X-Auth tokens only.",
            path = "/update/zbrush-export",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.4", "v1.5"},
            methods = {HttpMethod.POST},
            tags = { "Update ZBrush export" },            
            responses = {
              @OpenApiResponse(status = "200", description = "Attribute written and render job enqueued."),
              @OpenApiResponse(status = "400", description = "Bad request.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "401",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "403", description = "Caller is not ADMIN/SUPER/X-Auth.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "412", description = "Perforce server is older than 2024.1.",
              content = @OpenApiContent(from = ReturnModel.class)),
              @OpenApiResponse(status = "500",
              content = @OpenApiContent(from = ReturnModel.class))
            },
            requestBody = @OpenApiRequestBody(
                description = "multipart/form-data: depotFile (text, required) + rev (text, required) + format (text, required, only 'obj' supported) + export (file, required)",
                content = @OpenApiContent(mimeType = "multipart/form-data")
            )
          )
    })
    public static void routes() {
        LOGGER.info("Loading UpdateController.");
        // Sub-paths are relative to api/{ver}/update. Every route except preview requires
        // ADMIN_PLUS, while preview allows USER_PLUS and checks write access itself.
        ApiBuilder.path("api/{ver}/update", () -> {
            ApiBuilder.post("preview", UpdateController::updatePreview, Role.USER_PLUS());
            ApiBuilder.post("ribbon", UpdateController::updateRibbon, Role.ADMIN_PLUS());
            ApiBuilder.post("model", UpdateController::updateModel, Role.ADMIN_PLUS());
            ApiBuilder.post("attributes", UpdateController::updateAttributes, Role.ADMIN_PLUS());
            ApiBuilder.post("zbrush-export", UpdateController::updateZBrushExport, Role.ADMIN_PLUS());
        });
    }

    /**
     * Handles the /update/preview endpoint. 
     * 
     * This endpoint allows a user to update a preview image for a specific file revision in Perforce. 
     * It validates the request parameters, checks if the user has write access to the specified file, 
     * and then stores the generated preview image as a Perforce attribute. 
     * The endpoint returns a success response with the depot file and the list of attributes set, 
     * or an error response if the server is too old or if there is an exception during processing.
     * 
     * @param ctx The context containing the request and response information.
     * 
     * @throws P4JavaException if there is an issue communicating with Perforce.
     * @throws HSException if there is a custom exception related to the Helix Search service.
     * @throws IOException if there is an I/O error while reading the preview bytes from the request.
     */
    public static void updatePreview(Context ctx) throws P4JavaException, HSException, IOException {
        // The preview handler reuses the binary request validator with "preview" as both the field
        // name and the attribute name.
        UpdateBinaryRequestModel req = ValidateParams.getUpdateBinaryRequestModel(ctx, "preview", "preview");
        LOGGER.info("updatePreview: depotFile={} rev={}", req.getDepotFile(), req.getRev());

        String callingUser = ConnectionSession.getCallingUser(ctx);
        // Unlike the other update handlers, this one uses the index connection. Permission for the
        // caller therefore has to be checked by hand in hasWriteAccess rather than left to the
        // server's own checks. The connection is closed by try-with-resources on every path,
        // including the early returns.
        try (CloseableConnection admin = ConnectionSession.getIndexConnection(ctx)) {
            if (serverTooOld(admin, ctx)) return;

            // The preview route is open to any user, but the write below goes through the index
            // connection. This check is the only thing that ties the write to the caller's own
            // Perforce write access. It must stay before any bytes are read or attributes written.
            if (!hasWriteAccess(admin, ctx, callingUser, req.getDepotFile())) {
                ReturnModel.forbidden("hs.noWriteAccess^" + req.getDepotFile(), ctx);
                return;
            }

             // The whole upload is read into memory. No size limit is applied in this method.
             byte[] binaryBytes = req.getStream().readAllBytes();    
            LOGGER.info("updatePreview: read {} bytes for depotFile={} rev={}",
                    binaryBytes.length, req.getDepotFile(), req.getRev());

            // The fstat result is fetched with the index connection and then passed on. It
            // supplies both the attribute target and the depot path and revision used for the
            // index update.
            IExtendedFileSpec spec = P4JavaHelper.getFstat(admin, req.getDepotFile(), req.getRev());

            // Only the regenerated thumb and blur are saved here. The response still lists
            // "preview" as the attribute set.
            regenerateThumbAndBlur(ctx, admin, spec, binaryBytes);

            ctx.status(HttpStatus.OK);
            // Map.of rejects null keys and values, so the depot file must be non-null by this
            // point.
            ctx.json(Map.of("depotFile", req.getDepotFile(), "set", List.of("preview")));
        }
    }

    /**
     * Checks if the calling user has write access to the specified depot file by checking the 
     * protection entries for the user. It builds a map table from the protection entries and then 
     * checks if the user has write permission for the specified depot file.
     * 
     * @return True if the user has write access to the depot file, false otherwise.
     */
    private static boolean hasWriteAccess(CloseableConnection admin, Context ctx, String user, String depotFile) throws P4JavaException {
        // Protections are resolved for the calling user as seen from the request's client IP.
        // Host-restricted protection lines therefore apply just as they would for that user, and a
        // caller behind a different address can get a different answer.
        GetProtectionEntriesOptions opts = new GetProtectionEntriesOptions();
        opts.setUserName(user);
        opts.setHostName(ctx.ip());
        List<IProtectionEntry> protects = admin.getProtectionEntries(null, opts);
        MapTable mapTable = MapTableBuilder.buildMapTable(protects, MapTableBuilder.Permission.WRITE);
        // The table is disambiguated before lookup. Otherwise a later exclusion line would not
        // take effect and a path excluded from write would still match.
        mapTable.disambiguate();
        // A null result means no write mapping covers the path, including when the user has no
        // protection entries at all. That case counts as no access.
        return mapTable.check(MapTableT.LHS, depotFile) != null;
    }

    /**
     * Handles the /update/ribbon endpoint. 
     * This endpoint allows the user to update the ribbon image for a specific file revision in Perforce. 
     * It delegates to the helper method #updateBinary, which validates the request parameters, 
     * checks the server version and performs the update. 
     * The endpoint returns a success response with the depot file and the list of attributes set, 
     * or an error response if the server is too old or if there is an exception during processing.
     * @param ctx The context containing the request and response information.
     * @throws P4JavaException if there is an issue communicating with Perforce.
     * @throws HSException if there is a custom exception related to the Helix Search service.
     * @throws IOException if there is an I/O error while reading the binary bytes from the request.
     */
    public static void updateRibbon(Context ctx) throws P4JavaException, HSException, IOException {
        // The form field is named "ribbon", but the data is stored under the attribute
        // "dam_ribbon". Clients must use the field name, and readers must use the attribute name.
        updateBinary(ctx, "ribbon", "dam_ribbon");
    }

    /**
     * Handles the /update/model endpoint. 
     * This endpoint allows the user to update the 3D model for a specific file revision in Perforce. 
     * It delegates to the helper method #updateBinary, which validates the request parameters, 
     * checks the server version and performs the update. 
     * The endpoint returns a success response with the depot file and the list of attributes set, 
     * or an error response if the server is too old or if there is an exception during processing.
     * @param ctx The context containing the request and response information.
     * @throws P4JavaException if there is an issue communicating with Perforce. 
     * @throws HSException if there is a custom exception related to the Helix Search service.
     * @throws IOException if there is an I/O error while reading the binary bytes from the request.
     */
    public static void updateModel(Context ctx) throws P4JavaException, HSException, IOException {
        // The model endpoint uses the same name, "model", for both the form field and the
        // attribute.
        updateBinary(ctx, "model", "model");
    }

    /**
     * Handles the /update/zbrush-export endpoint. 
     * This endpoint allows the user to upload a ZBrush export (OBJ only) for a specific file revision in Perforce.
     * It validates the request parameters, checks the server version, and then stores the OBJ file as a Perforce 
     * attribute under the attribute name given by the request model. After storing the attribute, 
     * it enqueues a render job to generate a preview/GLB from the uploaded OBJ file. 
     * The endpoint returns a success response with the depot file and the list of attributes set, 
     * or an error response if the server is too old or if there is an exception during processing.
     * @param ctx The context containing the request and response information.
     * @throws P4JavaException if there is an issue communicating with Perforce.
     * @throws HSException if there is a custom exception related to the Helix Search service.
     * @throws IOException if there is an I/O error while reading the binary bytes from the request.
     */
    public static void updateZBrushExport(Context ctx) throws P4JavaException, HSException, IOException {
        UpdateBinaryRequestModel req = ValidateParams.getZBrushExportBinaryRequestModel(ctx);
        LOGGER.info("updateZBrushExport: attr={} depotFile={} rev={}", req.getAttrName(), req.getDepotFile(), req.getRev());
        // The ribbon, model, attributes and zbrush-export handlers use getConnection rather than
        // the index connection and make no hasWriteAccess check. Access to them is limited by the
        // ADMIN_PLUS role on their routes.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            if (serverTooOld(p4, ctx)) return;

            byte[] binaryBytes = req.getStream().readAllBytes();
            LOGGER.info("updateZBrushExport: read {} bytes from request body for depotFile={} rev={}",
                    binaryBytes.length, req.getDepotFile(), req.getRev());

            // The attribute is stored before the render job is enqueued, so the job has the
            // uploaded OBJ to read.
            P4JavaHelper.setBinaryAttribute(p4,
                    req.getDepotFile(),
                    req.getRev(),
                    req.getAttrName(),
                    binaryBytes);

            Tenant tenant = ValidateParams.getTenant(ctx);
            RenderRequestModel renderRequestModel = new RenderRequestModel(tenant, req.getDepotFile(), req.getRev(), req.getAttrName());
            RenderFactory renderFactory = new RenderFactory(tenant);
            // A false result from render is only logged. The caller still gets 200 with the
            // attribute listed as set.
            boolean queued = renderFactory.render(renderRequestModel);
            LOGGER.info("zbrush-export triggered RenderTask enqueue: depotFile={} rev={} queued={}",
                    req.getDepotFile(), req.getRev(), queued);

            ctx.status(HttpStatus.OK);
            ctx.json(Map.of("depotFile", req.getDepotFile(), "set", List.of(req.getAttrName())));
        }
    }

    /**
     * Handles the /update/attributes endpoint. 
     * 
     * This endpoint allows the user to set or clear text/JSON attributes on a specific file revision in Perforce. 
     * It validates the request parameters, checks the server version, and then performs the clear and set operations 
     * in order: clear then set. If any operation fails, it stops further operations and returns an error response. 
     * The endpoint returns a success response with the depot file and the list of attributes set/cleared, 
     * or an error response if the server is too old or if there is an exception during processing.
     * 
     * @param ctx The context containing the request and response information.
     * @throws P4JavaException if there is an issue communicating with Perforce.
     * @throws HSException if there is a custom exception related to the Helix Search service.
     */
    public static void updateAttributes(Context ctx) throws P4JavaException, HSException {
        UpdateAttributesRequestModel req = ValidateParams.getUpdateAttributesRequestModel(ctx);
        LOGGER.info("updateAttributes: depotFile={} rev={}", req.getDepotFile(), req.getRev());

        // The spec addresses one revision, for example //depot/foo.fbx#3, so clear and set act
        // only on that revision.
        IFileSpec spec = new FileSpec(req.getDepotFile() + "#" + req.getRev());
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            if (serverTooOld(p4, ctx)) return;
            // A LinkedHashMap keeps the JSON keys in the order depotFile, cleared, set. A key is
            // present only when its operation ran.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("depotFile", req.getDepotFile());
            // Clearing runs before setting. An attribute named in both clearAttrs and attribute
            // therefore ends up set. If the clear throws, nothing is set and no response body is
            // written here.
            if (!req.getClearAttrs().isEmpty()) {
                P4JavaHelper.unsetAttributes(p4, spec, req.getClearAttrs());
                result.put("cleared", req.getClearAttrs());
            }
            if (!req.getAttribute().isEmpty()) {
                P4JavaHelper.setTextAttributes(p4, spec, req.getAttribute());
                result.put("set", new ArrayList<>(req.getAttribute().keySet()));
            }
            ctx.status(HttpStatus.OK);
            ctx.json(result);
        }
    }

    /**
     * Helper method to update a binary attribute (e.g. ribbon or model) for a specific file revision in Perforce. 
     * It validates the request parameters, reads the binary bytes from the request, 
     * and then stores them as a Perforce attribute under the specified attribute name. 
     * The method returns a success response with the depot file and the list of attributes set, 
     * or an error response if the server is too old or if there is an exception during processing.
     * @param ctx The context containing the request and response information.
     * @param fieldName The name of the form field that contains the binary data (e.g. "ribbon" or "model").
     * @param attrName The Perforce attribute name under which to store the binary data (e.g. "dam_ribbon" or "model").
     * @throws P4JavaException if there is an issue communicating with Perforce.
     * @throws HSException if there is a custom exception related to the Helix Search service.
     * @throws IOException if there is an I/O error while reading the binary bytes from the request.
     */
    private static void updateBinary(Context ctx, String fieldName, String attrName) throws P4JavaException, HSException, IOException {
        // The form field name and the attribute name are passed separately, so a route can accept
        // one name from the client and store under another.
        UpdateBinaryRequestModel req = ValidateParams.getUpdateBinaryRequestModel(ctx, fieldName, attrName);
        LOGGER.info("updateBinary: attr={} depotFile={} rev={}", attrName, req.getDepotFile(), req.getRev());

        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // The server version is checked before the body is read, so a 412 response costs no
            // upload read.
            if (serverTooOld(p4, ctx)) return;

            byte[] binaryBytes = req.getStream().readAllBytes();
            LOGGER.info("updateBinary: read {} bytes from request body for attr={} depotFile={} rev={}",
                    binaryBytes.length, attrName, req.getDepotFile(), req.getRev());

            P4JavaHelper.setBinaryAttribute(p4, 
                req.getDepotFile(), 
                req.getRev(), 
                attrName, 
                binaryBytes);
            
            ctx.status(HttpStatus.OK);
            ctx.json(Map.of("depotFile", req.getDepotFile(),"set", List.of(attrName)));
        }
    }
        
    /**
     * Helper method to regenerate the derived 'thumb' and 'blur' attributes for a specific file revision in Perforce. 
     * It fetches the current attributes for the file, creates a PartialAssetModel with the existing attributes, 
     * and then creates a ThumbModel with the new preview bytes. It updates the asset model with the new thumb and blur 
     * information, updates the file attributes in Perforce, and also updates the Elasticsearch index with the new 
     * attributes and detection flags. The method handles exceptions and throws an HSException if there is an issue 
     * during the process.
     * @param ctx The context containing the request and response information.
     * @param p4 The Perforce connection used to fetch attributes and update file attributes.
     * @param spec The file specification for which to regenerate the attributes.
     * @param preview The byte array of the preview image to use for generating the thumb.
     * @throws HSException if there is a custom exception related to the Helix Search service.
     */
    private static void regenerateThumbAndBlur(Context ctx, CloseableConnection p4, IExtendedFileSpec spec, byte[] preview) throws HSException {
        // Every failure in here, including an HSException thrown inside, is rethrown as a new
        // HSException carrying only the message text.
        try {
            Tenant tenant = ValidateParams.getTenant(ctx);
            // Existing attributes are loaded first. The asset model supplies the dimension that
            // ThumbModel is built from, so this fetch must come before the thumb is generated.
            Map<String, byte[]> map = P4JavaHelper.fetchAllAttributes(p4, spec);
            PartialAssetModel assetModel = new PartialAssetModel(tenant, spec);
            assetModel.addAttributes(map);
            assetModel.addCustomAttributes(map);

            ThumbModel thumbModel = new ThumbModel(tenant, preview, assetModel.getDimension(), spec);
            // The thumb attributes are written to Perforce before the search index is updated. If
            // the index update fails afterwards, the Perforce attributes stay written and the
            // request fails.
            P4JavaHelper.saveAttributes(p4, spec,thumbModel);

            // Blur and detected tags come from the new thumb. Applying them after the model is
            // filled from Perforce lets them override whatever values were fetched.
            assetModel.addBlur(thumbModel);
            assetModel.setDetected(thumbModel.getTags());
            assetModel.addDetectedToAttributes(thumbModel.getTags());

            String depotFile = spec.getDepotPathString();
            // The revision sent to the index is the end revision of the fstat result, not the
            // request's rev string.
            String rev =  String.valueOf(spec.getEndRevision());
            ElasticSearch search = new ElasticSearch(tenant);
            search.updateAssetAttributes(depotFile, rev, assetModel);            
        } catch (Exception e) {
            throw new HSException("regenerateThumbAndBlur failed for " + spec + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Checks if the Perforce server version is too old to support the required Perforce operations 
     * for this endpoint. The minimum required version is Helix Core 2024.1 (api_level >= 96).
     * If the server is too old, 
     * it returns a 412 Precondition Failed response and returns true to stop further processing. 
     * Otherwise, it returns false to allow the request to continue.
     * 
     * @param p4 The Perforce connection used to check the server version and client API level.
     * @param ctx The context containing the request and response information.
     * @return boolean True if the server is too old, false otherwise.
     */
    private static boolean serverTooOld(CloseableConnection p4, Context ctx) {
        // Both limits must be met. A server failing either one gets 412. Going by the endpoint
        // docs, 2024.1 corresponds to 20241, so 2023.2 (20232) is rejected while 2024.1 (20241)
        // and 2025.1 (20251) pass.
        if (p4.getServerVersionNumber() < 20241 || p4.getClientApiLevel() < 96) {
            // The response is already written here. Callers must return as soon as this method
            // returns true, or a second status and body would be set.
            ReturnModel.preconditionFailed("hs.serverTooOld", ctx);
            return true;
        }
        return false;
    }
}
