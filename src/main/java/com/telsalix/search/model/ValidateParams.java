/*
 * Checks request input for the search service's HTTP handlers, turning path, query and header
 * values, JSON bodies, form fields and uploads from a Javalin Context into typed values or request
 * models. Most getters use Javalin validators, whose get() throws Javalin's validation exception
 * when a value is missing, won't convert or fails a check. Upload and attribute-update parsing is
 * done by hand and throws HSRequestException with a "key^detail" message, sharing parseRev and
 * buildUpdateAttributesRequestModel so form and JSON bodies meet the same rules. The last methods
 * parse dotted build versions and compare a client version with the configured build.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.controller.RawSearchFilter;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.changes.IndexRequestModel;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;

public class ValidateParams {
    /**
     * The ver path segment must be one of the strings isVersion accepts, e.g. "v1.3" passes while
     * "V1.3" or "v2" fails.
     */
    public static String getVersion(Context ctx) {
        return ctx.pathParamAsClass("ver", String.class).check(ValidateParams::isVersion, "Version not supported").get();
    }

    private static boolean isVersion(String version) {
        boolean used;

        // String switch matching is exact and case-sensitive; the accepted set is v1 and v1.1
        // through v1.5.
        switch (version) {
            case "v1.5":
            case "v1.4":
            case "v1.3":
            case "v1.2":
            case "v1.1":
            case "v1":
                used = true;
                break;
            default:
                used = false;
                break;
        }
        return used;
    }

    public static Tenant getTenant(Context ctx) {
        // An absent or empty X-Tenant-ID header selects the tenant named "default". A non-empty
        // value is validated rather than defaulted: it must be 7 to 255 characters long and known
        // to SystemConfigurations.hasTenant, otherwise get() throws, so an unknown ID fails
        // instead of falling back.
        final String tenantHeader = ctx.header("X-Tenant-ID");
        if (StringUtils.isEmpty(tenantHeader)) {
            return new Tenant("default");
        } else {
            // Tenant may be from default or header
            final String tenantID =
                    ctx.headerAsClass("X-Tenant-ID", String.class)
                            .check(c -> c.length()>6, "Requires valid Tenant UUID")
                            .check(c -> c.length()<256, "Prefix too long")
                            .check(SystemConfigurations::hasTenant, "Unknown tenant")
                            .get();
            return new Tenant(tenantID);
        }
    }

    public static String getAlias(Context ctx) {
        return ctx.pathParamAsClass("alias", String.class).get();
    }

    public static String getTerm(Context ctx) {
        // term must be one of QueryParser.ruleNames; the array is wrapped into a list on each call
        // to test membership.
        return ctx.pathParamAsClass("term", String.class)
                .check(c -> Arrays.asList(QueryParser.ruleNames).contains(c), "Unknown DSL term")
                .get();
    }

    public static String getPrefix(Context ctx) {
        // prefix is optional and defaults to the empty string; a value of 1024 characters or more
        // is rejected.
        return ctx.queryParamAsClass("prefix", String.class)
                .check(c -> c == null ||c.length()<1024, "Prefix too long")
                .getOrDefault("");
    }

    public static String getSort(Context ctx) {
        // Accepts popular or alpha in any letter case and returns the value as sent, so "POPULAR"
        // comes back upper-case and callers must compare without case; an absent parameter yields
        // "alpha".
        return ctx.queryParamAsClass("sort", String.class)
                .check(c -> c == null || "popular".equalsIgnoreCase(c) || "alpha".equalsIgnoreCase(c),
                        "Unknown sort (popular|alpha)")
                .getOrDefault("alpha");
    }

    public static String getSearch(Context ctx) {
        return ctx.queryParamAsClass("search", String.class).get();
    }

    public static Integer getFrom(Context ctx) {
        // Only integer conversion is checked: an absent from gives 0, "abc" fails validation, and
        // negative numbers pass through unchanged.
        return ctx.queryParamAsClass("from", Integer.class).getOrDefault(0);
    }

    public static Integer getSize(Context ctx) {
        // Same rules as getFrom, with a default page size of 10.
        return ctx.queryParamAsClass("size", Integer.class).getOrDefault(10);
    }

    public static Integer getChange(Context ctx) {
        // change is a required path integer greater than zero, so 0 or -5 fail validation.
        return ctx.pathParamAsClass("change", Integer.class)
                .check(c -> c>0, "Min value exceeded for path parameter 'change'")
                .get();
    }

    public static String getFile(Context ctx) {
        return ctx.queryParamAsClass("fileName", String.class).check(f -> !f.isEmpty(), "Requires 'fileName'").get();
    }

    public static String getEsAlias(Context ctx) {
        // esAlias must carry the "alias-" prefix, e.g. "alias-assets" passes and "assets" fails.
        return ctx.pathParamAsClass("esAlias", String.class)
                .check(i -> !i.isEmpty(), "Requires 'esAlias'")
                .check(i -> i.startsWith("alias-"), "Must start with 'alias-'")
                .get();
    }

    public static String getProperty(Context ctx) {
        // Only keys under the com.telsalix.p4search prefix are accepted for the property path
        // parameter.
        return ctx.pathParamAsClass("property", String.class)
                .check(c -> !c.isEmpty(), "Requires 'property'")
                .check(c -> c.startsWith("com.telsalix.p4search"), "Unknown property key")
                .get();
    }

    public static AssetRequestModel getAssetRequestModel(Context ctx) {
        return ctx.bodyValidator(AssetRequestModel.class).get();
    }

    public static RevisionRequestModel getRevisionRequestModel(Context ctx) {
        // The check messages are message keys; rev must be at least 1 and depotFile non-empty, but
        // the path's form is not checked here.
        return ctx.bodyValidator(RevisionRequestModel.class)
                .check(m -> m.getRev() > 0, "hs.badRev")
                .check(m -> !StringUtils.isEmpty(m.getDepotFile()), "hs.badPath")
                .get();
    }

    public static LoginRequestModel getLoginRequestModel(Context ctx) {
        // user is required and under 1024 characters; ip and password are optional, but when given
        // the ip must be accepted by okIP and the password may be at most 1024 characters.
        return ctx.bodyValidator(LoginRequestModel.class)
                .check(m -> !StringUtils.isEmpty(m.getUser()), "hs.noUser")
                .check(m -> m.getUser().length()<1024, "hs.maxUser")
                .check(m -> StringUtils.isEmpty(m.getIp()) || okIP(m.getIp()), "hs.badIP")
                .check(m -> StringUtils.isEmpty(m.getPasswd()) || m.getPasswd().length() <= 1024, "hs.maxPass")
                .get();
    }

    public static RawSearchFilter getRawSearchFilter(Context ctx) {
        // The raw body is handed to RawSearchFilter with no validation applied here.
        return new RawSearchFilter(ctx.body());
    }

    public static PurgeRequestModel getPurgeRequestModel(Context ctx) {
        return ctx.bodyValidator(PurgeRequestModel.class).get();
    }

    public static StatsModel getStatsModel(Context ctx) {
        return ctx.bodyValidator(StatsModel.class).get();
    }

    public static StatsModel[] getStatsModelArray(Context ctx) {
        return ctx.bodyValidator(StatsModel[].class).get();
    }

    public static ViewRequestModel getViewRequestModel(Context ctx) {
        return ctx.bodyValidator(ViewRequestModel.class).get();
    }

    public static ViewAttributeRequestModel getViewAttributeRequestModel(Context ctx) throws HSRequestException {
        // The validator checks only that depotFile and attribute are non-empty; membership of the
        // attribute in UpdateAttributesRequestModel.ATTR_NAMES is tested afterwards and reported
        // by an HSRequestException naming the attribute.
        ViewAttributeRequestModel model =
                ctx.bodyValidator(ViewAttributeRequestModel.class)
                        .check(m -> !StringUtils.isEmpty(m.getDepotFile()), "hs.badPath")
                        .check(m -> !StringUtils.isEmpty(m.getAttribute()), "hs.badRequest")
                        .get();
        if (!UpdateAttributesRequestModel.ATTR_NAMES.contains(model.getAttribute())) {
            // Messages take the form key^detail: the part before ^ is the same kind of key the
            // validator checks use, the part after is readable detail.
            throw new HSRequestException("hs.badRequest^Unsupported attribute: " + model.getAttribute());
        }
        return model;
    }

    public static ZBrushExportRequestModel getZBrushExportRequestModel(Context ctx) {
        return ctx.bodyValidator(ZBrushExportRequestModel.class)
                .check(m -> !StringUtils.isEmpty(m.getDepotFile()), "hs.badPath")
                .check(m -> !StringUtils.isEmpty(m.getSourceAttribute()), "hs.badRequest")
                .get();
    }

    /**
     * Reads a multipart form: depotFile must be a // depot path, rev a positive integer, and
     * fieldName names the file part whose content is paired with attrName in the model. Checks run
     * in that order, so the first failing one decides the error.
     */
    public static UpdateBinaryRequestModel getUpdateBinaryRequestModel(Context ctx, String fieldName, String attrName)
            throws HSException {
        String depotFile = ctx.formParam("depotFile");
        if (StringUtils.isEmpty(depotFile)) {
            throw new HSRequestException("hs.badRequest^Missing 'depotFile' form field");
        }
        if (!depotFile.startsWith("//")) {
            throw new HSRequestException("hs.badRequest^'depotFile' must be a depot path starting with //");
        }

        int rev = parseRev(ctx.formParam("rev"));

        UploadedFile upload = ctx.uploadedFile(fieldName);
        if (upload == null) {
            throw new HSRequestException("hs.badRequest^Missing binary part '" + fieldName + "'");
        }
        // The part must be non-empty and within the tenant's size limit before its content is
        // used.
        validateUploadSize(ctx, upload, fieldName);

        return new UpdateBinaryRequestModel(depotFile, rev, attrName, upload.content());
    }

    private static void validateUploadSize(Context ctx, UploadedFile upload, String fieldName) throws HSException {
        if (upload.size() <= 0) {
            throw new HSRequestException("hs.badRequest^Binary part '" + fieldName + "' is empty");
        }
        // The limit comes from the current tenant's configuration; a size equal to the limit
        // passes, e.g. a limit of 1048576 rejects 1048577 bytes.
        long maxFileSize = SystemConfigurations.tenant(ctx).getSyncMaxFileSize();
        if (upload.size() > maxFileSize) {
            throw new HSRequestException("hs.badRequest^Binary part '" + fieldName + "' ("
                    + upload.size() + " bytes) exceeds the maximum allowed size of " + maxFileSize + " bytes");
        }
    }

    /**
     * Same form checks as getUpdateBinaryRequestModel, but the part is always named export and the
     * attribute name is derived from the format field.
     */
    public static UpdateBinaryRequestModel getZBrushExportBinaryRequestModel(Context ctx) throws HSException {
        String depotFile = ctx.formParam("depotFile");
        if (StringUtils.isEmpty(depotFile)) {
            throw new HSRequestException("hs.badRequest^Missing 'depotFile' form field");
        }
        if (!depotFile.startsWith("//")) {
            throw new HSRequestException("hs.badRequest^'depotFile' must be a depot path starting with //");
        }

        int rev = parseRev(ctx.formParam("rev"));

        // Only obj is processed; reject anything else regardless of the multipart filename.
        String format = ctx.formParam("format");
        // equalsIgnoreCase also fails for a missing format, so format is non-null after this
        // point.
        if (!"obj".equalsIgnoreCase(format)) {
            throw new HSRequestException("hs.badRequest^Unsupported 'format': " + format + " (only 'obj' supported)");
        }
        // Lower-casing makes "OBJ" and "obj" map to the same name, zbrush_obj_export.
        String attrName = "zbrush_" + format.toLowerCase() + "_export";

        UploadedFile upload = ctx.uploadedFile("export");
        if (upload == null) {
            throw new HSRequestException("hs.badRequest^Missing binary part 'export'");
        }
        validateUploadSize(ctx, upload, "export");

        return new UpdateBinaryRequestModel(depotFile, rev, attrName, upload.content());
    }

    public static UpdateAttributesRequestModel getUpdateAttributesRequestModel(Context ctx) throws HSRequestException {
        // A Content-Type containing application/json, including "application/json; charset=utf-8",
        // selects the JSON parser; anything else, including no header, is read as form fields.
        String contentType = ctx.contentType();
        if (contentType != null && contentType.contains("application/json")) {
            return parseUpdateAttributesFromJson(ctx);
        }
        return parseUpdateAttributesFromForm(ctx);
    }

    /**
     * In form input, attribute is a JSON object string and clearAttrs a JSON array string inside
     * ordinary fields; either may be omitted, but buildUpdateAttributesRequestModel needs at least
     * one to be non-empty.
     */
    private static UpdateAttributesRequestModel parseUpdateAttributesFromForm(Context ctx) throws HSRequestException {
        String depotFile = ctx.formParam("depotFile");
        if (StringUtils.isEmpty(depotFile)) {
            throw new HSRequestException("hs.badRequest^Missing 'depotFile' form field");
        }
        if (!depotFile.startsWith("//")) {
            throw new HSRequestException("hs.badRequest^'depotFile' must be a depot path starting with //");
        }

        int rev = parseRev(ctx.formParam("rev"));
        Map<String, String> attribute = parseJsonObject(ctx.formParam("attribute"));
        List<String> clearAttrs = parseJsonArray(ctx.formParam("clearAttrs"));

        return buildUpdateAttributesRequestModel(depotFile, rev, attribute, clearAttrs);
    }

    private static UpdateAttributesRequestModel parseUpdateAttributesFromJson(Context ctx) throws HSRequestException {
        JsonObject json;
        try {
            // Gson returns null for a blank body and throws JsonSyntaxException for malformed
            // text; both give the same bad-request error.
            json = new Gson().fromJson(ctx.body(), JsonObject.class);
            if (json == null) {
                throw new HSRequestException("hs.badRequest^Request body must be a JSON object");
            }
        } catch (JsonSyntaxException e) {
            throw new HSRequestException("hs.badRequest^Request body must be a JSON object");
        }
        try {
            String depotFile = jsonString(json, "depotFile");
            if (StringUtils.isEmpty(depotFile)) {
                throw new HSRequestException("hs.badRequest^Missing 'depotFile' field");
            }
            if (!depotFile.startsWith("//")) {
                throw new HSRequestException("hs.badRequest^'depotFile' must be a depot path starting with //");
            }

            // jsonString uses getAsString, so rev may be sent as a number or a string: 3 and "3"
            // both reach parseRev as "3".
            int rev = parseRev(jsonString(json, "rev"));

            Map<String, String> attribute = new HashMap<>();
            // An attribute member that is not an object, such as a string, is ignored and leaves
            // the map empty.
            if (json.has("attribute") && json.get("attribute").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("attribute").entrySet()) {
                    // Each value must be a JSON primitive; a nested object, an array of several
                    // elements or null makes getAsString throw, which the catch below turns into a
                    // bad request.
                    attribute.put(entry.getKey(), entry.getValue().getAsString());
                }
            }

            List<String> clearAttrs = new ArrayList<>();
            // A non-array clearAttrs is likewise ignored; each element is read with getAsString
            // under the same rule.
            if (json.has("clearAttrs") && json.get("clearAttrs").isJsonArray()) {
                for (JsonElement el : json.getAsJsonArray("clearAttrs")) {
                    clearAttrs.add(el.getAsString());
                }
            }

            return buildUpdateAttributesRequestModel(depotFile, rev, attribute, clearAttrs);
        } catch (UnsupportedOperationException | IllegalStateException e) {
            // Get* accessors throw when JSON type mismatches (e.g. object where string
            // expected); report it as a bad request.
            throw new HSRequestException("hs.badRequest^Field values must be strings, not nested objects/arrays");
        }
    }

    /**
     * Every attribute key must be in ATTR_NAMES, every clear name in CLEAR_NAMES, and at least one
     * of the two must be non-empty. A HashMap has no fixed iteration order, so when several keys
     * are unsupported, which one is named in the error is not fixed.
     */
    private static UpdateAttributesRequestModel buildUpdateAttributesRequestModel(
            String depotFile, int rev, Map<String, String> attribute, List<String> clearAttrs)
            throws HSRequestException {
        for (String key : attribute.keySet()) {
            if (!UpdateAttributesRequestModel.ATTR_NAMES.contains(key)) {
                throw new HSRequestException("hs.badRequest^Unsupported attribute: " + key);
            }
        }
        for (String key : clearAttrs) {
            if (!UpdateAttributesRequestModel.CLEAR_NAMES.contains(key)) {
                throw new HSRequestException("hs.badRequest^Unsupported clear attribute: " + key);
            }
        }
        if (attribute.isEmpty() && clearAttrs.isEmpty()) {
            throw new HSRequestException("hs.badRequest^Request must include 'attribute' or 'clearAttrs'");
        }

        return new UpdateAttributesRequestModel(depotFile, rev, attribute, clearAttrs);
    }

    private static String jsonString(JsonObject json, String key) {
        // A missing member or JSON null yields null; numbers and booleans come back in string
        // form, e.g. true as "true".
        JsonElement el = json.get(key);
        return el != null && !el.isJsonNull() ? el.getAsString() : null;
    }

    /**
     * Empty or null input is reported as missing; "0", "-2", "1.5", "abc" and values beyond int
     * range such as "3000000000" all give the positive-integer message.
     */
    private static int parseRev(String revStr) throws HSRequestException {
        if (StringUtils.isEmpty(revStr)) {
            throw new HSRequestException("hs.badRequest^Missing 'rev' form field");
        }
        try {
            // The HSRequestException for rev < 1 passes straight out, since the catch handles only
            // NumberFormatException.
            int rev = Integer.parseInt(revStr);
            if (rev < 1) {
                throw new HSRequestException("hs.badRequest^'rev' must be a positive integer");
            }
            return rev;
        } catch (NumberFormatException e) {
            throw new HSRequestException("hs.badRequest^'rev' must be a positive integer");
        }
    }

    /**
     * An empty field gives an empty map, and the literal null parses to null, which is replaced by
     * an empty map too.
     */
    private static Map<String, String> parseJsonObject(String json) throws HSRequestException {
        if (StringUtils.isEmpty(json)) {
            return new HashMap<>();
        }
        try {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> parsed = new Gson().fromJson(json, type);
            return parsed != null ? parsed : new HashMap<>();
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw new HSRequestException("hs.badRequest^'attribute' is not a valid JSON object of string values");
        }
    }

    /**
     * An empty field returns the shared immutable empty list, while the literal null yields a new
     * ArrayList; buildUpdateAttributesRequestModel only reads the list, so either works.
     */
    private static List<String> parseJsonArray(String json) throws HSRequestException {
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyList();
        }
        try {
            Type type = new TypeToken<List<String>>() {}.getType();
            List<String> parsed = new Gson().fromJson(json, type);
            return parsed != null ? parsed : new ArrayList<>();
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw new HSRequestException("hs.badRequest^'clearAttrs' is not a valid JSON array of strings");
        }
    }

    public static IndexRequestModel getIndexRequestModel(Context ctx) {
        // depotFile is optional; when present it must start with //, e.g. //depot/a.txt passes and
        // depot/a.txt fails.
        return ctx.bodyValidator(IndexRequestModel.class)
                .check(m -> {
                    if (!StringUtils.isEmpty(m.getDepotFile())) {
                        return m.getDepotFile().startsWith("//");
                    }
                    return true;
                }, "Not a valid depotPath").get();
    }

    public static IndexFilterModel getIndexFilterModel(Context ctx) {
        // Each filter entry must be of type INCLUDE or EXCLUDE; one entry of any other type
        // rejects the whole body, and an empty filter list passes.
        return ctx.bodyValidator(IndexFilterModel.class)
                .check(m -> {
                    for (MapEntry f : m.getFilters()) {
                        if (! (IMapEntry.EntryType.INCLUDE.equals(f.getType())
                                || IMapEntry.EntryType.EXCLUDE.equals(f.getType()))) {
                            return false;
                        }
                    }
                    return true;
                }, "Invalid map type (only INCLUDE and EXCLUDE permitted)").get();
    }

    public static FilterTypesModel getFilterTypesModel(Context ctx) {
        // Scans each category and each of its types; the first UNDEFINED state found, at either
        // level, rejects the body.
        return ctx.bodyValidator(FilterTypesModel.class)
                .check(m -> {
                    for (FilterTypesModel.Group g : m.getCategories()) {
                        if (FilterTypesModel.State.UNDEFINED.equals(g.getState())) {
                            return false;
                        }
                        for (FilterTypesModel.Type t : g.getTypes()) {
                            if (FilterTypesModel.State.UNDEFINED.equals(t.getState())) {
                                return false;
                            }
                        }
                    }
                    return true;
                }, "UNDEFINED state not permitted").get();
    }

    public static String getRenderVersion(Context ctx) {
        return ctx.headerAsClass("Version", String.class).check(v -> !v.isEmpty(), "Header missing P4Render version").get();
    }

    public static int getWaitFor(Context ctx) {
        // waitFor defaults to 0 when absent; only integer conversion is checked.
        return ctx.queryParamAsClass("waitFor", Integer.class).getOrDefault(0);
    }

    private static boolean okIP(String host) {
        //TODO - improve check? (0.0.0.0 up to 255.255.255.255 for example)
        try {
            //noinspection ResultOfMethodCallIgnored
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return false;
        }
        return true;
    }

    // decouple Header "lang-COUNTRY" into Locale
    public static Locale locale(Context ctx) {
        // English if no header, otherwise parse its first (preferred) "lang-COUNTRY" or plain "lang"
        final String lang = StringUtils.trim(StringUtils.substringBefore(StringUtils.substringBefore(ctx.header("Accept-Language"), ","), ";"));
        // A missing header reaches here as null, because the StringUtils calls pass null through,
        // and gives English; from "fr-CA,fr;q=0.9" only "fr-CA" is kept.
        if (StringUtils.isEmpty(lang)) {
            return Locale.ENGLISH;
        } else {
            // "..-.." with matches() needs exactly five characters with a hyphen in the middle, so
            // "fr-CA" becomes language fr and country CA.
            final Pattern pattern = Pattern.compile("..-..");
            final Matcher matcher = pattern.matcher(lang);
            if (matcher.matches()) {
                String[] parts = lang.split("-");
                return new Locale(parts[0], parts[1]);
            } else {
                // Other values, such as "de" or a longer tag like "zh-Hant-TW", are used whole as
                // the language.
                return new Locale(lang);
            }
        }
    }

    /**
     * @return full (x.y.z) maven version or null
     */
    private static ComparableVersion fullVersion(String version) {
        // Only versions with exactly three dot-separated parts qualify, e.g. "3.2.118" but not
        // "3.2"; a null version would throw at split, which checkBuildVersion prevents by testing
        // for null first.
        if ("unspecified".equals(version)) {
            return null;
        }

        String[] parts = version.split("\\.");
        if (parts.length != 3) {
            return null;
        }

        String verStr = parts[0]+'.'+parts[1]+'.'+parts[2];
        return new ComparableVersion(verStr);
    }

    /**
     * @return partial (x.y) maven version or null
     */
    private static ComparableVersion subVersion(String version) {
        if ("unspecified".equals(version)) {
            return null;
        }

        String[] parts = version.split("\\.");
        if (parts.length > 3 || parts.length < 2) {
            return null;
        }

        String verStr = parts[0]+'.'+parts[1];
        return new ComparableVersion(verStr);
    }
    
    public static String getProductVersion(String version) {
        // Returns major.minor, e.g. "3.2.118" gives "3.2"; "unspecified" or a version with the
        // wrong number of parts gives "DEV".
        ComparableVersion ver = subVersion(version);
        if (ver == null) {
            return "DEV";
        }

        return ver.toString();
    }

    public static long getChangeVersion(String version) {
        // The third part is read as a change number, e.g. "3.2.118" gives 118; "unspecified" or
        // anything without three parts gives 0.
        if ("unspecified".equals(version)) {
            return 0L;
        }

        String[] parts = version.split("\\.");
        if (parts.length != 3) {
            return 0L;
        }
        
        // A non-numeric third part, e.g. "3.2.beta", makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(parts[2]);
    }

    public static boolean checkSubVersion(String version) {
        // Passes when the client's major.minor is at least the build's.
        return checkBuildVersion(version, false, false);
    }

    public static boolean checkFullBuildVersion(String version) {
        // Compares all three parts, e.g. build 3.2.118 accepts 3.2.200 and rejects 3.2.100.
        return checkBuildVersion(version, false, true);
    }

    public static boolean matchBuildVersion(String version) {
        // Requires the same major.minor as the build; the third part is ignored, so 3.2.5 matches
        // build 3.2.118.
        return checkBuildVersion(version, true, false);
    }

    private static boolean checkBuildVersion(String version, boolean exact, boolean full) {
        String build = SystemConfigurations.getBuildVersion();
        // Assume no gating while developing
        if ("unspecified".equals(build)) {
            return true;
        } else if (version == null) {
            return false;
        }

        ComparableVersion ver = full ? fullVersion(version) : subVersion(version);
        ComparableVersion buildVer = full ? fullVersion(build) : subVersion(build);
        // An unparsable client or build version fails the check, e.g. version "3" when full is
        // set.
        if (ver == null || buildVer == null) {
            return false;
        } else if (exact) {
            return buildVer.compareTo(ver)==0;
        } else {
            // ComparableVersion orders parts numerically, so with build 3.9 a client at 3.10
            // passes and one at 3.8 fails.
            return buildVer.compareTo(ver) <= 0;
        }
    }
}
