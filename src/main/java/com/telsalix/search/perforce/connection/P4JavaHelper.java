/*
 * Static helpers around a server connection that read and write per-file attributes (thumbnails,
 * previews, blur data, auto tags), run fstat and depot-file lookups, turn client request paths
 * into depot file specs, read file contents, query server configuration values, set keys, and
 * split index ids into depot path and revision. No instance state is kept apart from the shared
 * logger, but getAssetFile changes the connection's current client, and resolveDepotRoot opens and
 * closes its own connection. Attribute reads pass through getAttributes and
 * getFirstFileExtendedSpec, which raise HSRequestException for an empty or error result. Attribute
 * writes pass through throwExceptionOnError, which raises P4JavaException for an ERROR or
 * CLIENT_ERROR status. saveAttributes writes the binary attributes first, then clears old
 * dam_autotag_ entries, then writes the text map, and it needs that order.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.admin.ServerConfigurationValue;
import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.IStreamSummary;
import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.FileStatAncilliaryOptions;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.P4JavaError;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.p4java.option.server.GetExtendedFilesOptions;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.p4java.option.server.GetStreamsOptions;
import com.telsalix.p4java.option.server.KeyOptions;
import com.telsalix.p4java.option.server.SetFileAttributesOptions;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSForbidden;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSObliterateException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.ExtensionModel;
import com.telsalix.search.model.StatusModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.model.service.TagModel;

import io.javalin.http.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance state; every member is static and takes the connection as an argument.
 */
public class P4JavaHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(P4JavaHelper.class);

    /**
     * Returns the text after the last slash, so "//depot/a/b.png" gives "b.png" and a path ending
     * in "/" gives an empty string. A null path, or one with no slash, raises HSIndexException.
     */
    public static String parseFileName(String depotFile) throws HSIndexException {
        if(depotFile != null && depotFile.contains("/")) {
            return depotFile.substring(depotFile.lastIndexOf("/")+1);
        }
        throw new HSIndexException("Unable to parse depotFile: " + depotFile);
    }

    /**
     * Returns everything before the last slash, so "//depot/a/b.png" gives "//depot/a" and "//x"
     * gives "/". A null path, or one with no slash, raises HSIndexException.
     */
    public static String parseDepotPath(String depotFile) throws HSIndexException {
        if(depotFile != null && depotFile.contains("/")) {
            return depotFile.substring(0, depotFile.lastIndexOf("/"));
        }
        throw new HSIndexException("Unable to parse depotFile: " + depotFile);
    }

    /**
     * Wraps each summary returned by listExtensions in an ExtensionModel. A null or empty server
     * result gives an empty list rather than null.
     */
    public static List<ExtensionModel> getExtensions(CloseableConnection p4) throws P4JavaException {
        List<ExtensionModel> list = new ArrayList<>();

        List<ExtensionSummary> extensions = p4.listExtensions("extensions");
        if(extensions != null && !extensions.isEmpty()) {
            for(ExtensionSummary extSummary: extensions) {
                ExtensionModel extensionModel = new ExtensionModel(extSummary);
                list.add(extensionModel);
            }
        }
        return list;
    }


    /**
     * Return all attributes on the file.
     */
    public static Map<String,byte[]> fetchAllAttributes(CloseableConnection p4, IFileSpec file) throws P4JavaException, HSRequestException {
        // Makes four separate fstat round trips, one per name prefix. Attributes whose names start
        // with none of blur, thumb, preview or dam_ are not returned. Because the prefixes don't
        // overlap, no key is overwritten by a later putAll. Any single lookup that finds no
        // revision or an error aborts the whole fetch.
        Map<String, byte[]> map = new HashMap<>();
        map.putAll(getAttributes(p4, file, "blur*").getAttributes());
        map.putAll(getAttributes(p4, file, "thumb*").getAttributes());
        map.putAll(getAttributes(p4, file, "preview*").getAttributes());
        map.putAll(getAttributes(p4, file, "dam_*").getAttributes());
        return map;
    }

    /**
     * Print the given attribute out to a byte array.
     */
    public static byte[] printAttribute(CloseableConnection p4, IFileSpec file, String attribute) throws HSNotFoundException, HSForbidden {

        try {
            // The attribute name is joined directly to -T, so "thumb" becomes "-Tthumb". -q keeps
            // the per-file header line out of the output, so the stream holds only the attribute
            // value.
            GetFileContentsOptions opts = new GetFileContentsOptions(new String[]{"-q", "-T" + attribute});
            InputStream inputStream = p4.getFileContents(Collections.singletonList(file), opts);
            // A null stream is reported with the same "hs.noThumb" key as a missing attribute.
            if(inputStream == null) {
                LOGGER.warn("printAttribute got null contents for {} attribute={}", file, attribute);
                throw new HSNotFoundException("hs.noThumb");
            }
            // Reads the whole attribute value into memory before returning.
            return IOUtils.toByteArray(inputStream);
        } catch(AccessException e) {
            LOGGER.warn("printAttribute denied for {} attribute={}: {}", file, attribute, e.getLocalizedMessage());
            throw new HSForbidden(e);
        } catch(P4JavaException |IOException e) {
            LOGGER.warn("printAttribute failed for {} attribute={}: {}", file, attribute, e.getLocalizedMessage(), e);
            throw new HSNotFoundException("hs.noThumb");
        }

    }

    /**
     * Fetch a specific attribute from the storage.
     * @throws HSNotFoundException If attribute does not exist
     */
    public static byte[] fetchAttribute(CloseableConnection p4, IFileSpec file, String attribute) throws P4JavaException, HSRequestException, HSNotFoundException, HSForbidden {
        Map<String,byte[]> map;
        try {
            // The attribute name doubles as the fstat pattern. A wildcard name can bring back
            // several entries, which is why the exact key is looked up below.
            IExtendedFileSpec extendedFileSpec = getAttributes(p4, file, attribute);
            map = extendedFileSpec.getAttributes();
        } catch (AccessException e) {
            LOGGER.warn("fetchAttribute denied for {} attribute={}: {}", file, attribute, e.getLocalizedMessage());
            throw new HSForbidden(e);
        }
        byte[] bytes = map.get(attribute);
        // A missing key means the attribute is not set on this revision, and it is reported with
        // the thumbnail not-found key whatever the attribute is.
        if(bytes == null) {
            throw new HSNotFoundException("hs.noThumb");
        }
        return bytes;
    }

    private static IExtendedFileSpec getAttributes(CloseableConnection p4, IFileSpec file, String attribute) throws P4JavaException, HSRequestException {
        // A null or empty pattern is rejected before any server call, because an empty pattern
        // would not name a single attribute.
        if(StringUtils.isEmpty(attribute)) {
            throw new HSRequestException("No attribute specified for " + file);
        }
        GetExtendedFilesOptions extOpts = new GetExtendedFilesOptions();
        FileStatAncilliaryOptions ancillaryOptions = new FileStatAncilliaryOptions();
        // Without this flag the fstat output carries no attribute values, and getAttributes() on
        // the result would have nothing to return.
        ancillaryOptions.setShowAttributes(true);
        extOpts.setAncilliaryOptions(ancillaryOptions);
        extOpts.setAttributePattern(attribute); // Pattern for attributes
        List<IExtendedFileSpec> specs = p4.getExtendedFiles(Collections.singletonList(file), extOpts);
        // Only one file spec is sent, so only the first result matters.
        return getFirstFileExtendedSpec(specs);
    }

    private static IExtendedFileSpec getFirstFileExtendedSpec(List<IExtendedFileSpec> specs) throws HSRequestException {
        // An empty fstat result means the spec matched no revision.
        if(specs.isEmpty()) {
            throw new HSRequestException("hs.noRevision");
        }
        IExtendedFileSpec fstat = specs.get(0);
        // The server's status message is appended after "^" to the message key, e.g.
        // "hs.fstatError^" followed by the message text.
        if(fstat.getOpStatus().equals(FileSpecOpStatus.ERROR)) {
            throw new HSRequestException("hs.fstatError^" + fstat.getStatusMessage());
        }
        // Required in a later section
        fstat.setEndRevision(fstat.getHeadRev());
        return fstat;
    }

    /**
     * Unlike the extended variant, this leaves the end revision as the server returned it, and it
     * separates a missing file from other errors.
     */
    private static IFileSpec getFirstFileSpec(List<IFileSpec> specs) throws HSRequestException, HSObliterateException {
        if(specs.isEmpty()) {
            throw new HSRequestException("hs.noRevision");
        }
        IFileSpec fstat = specs.get(0);
        // Any status other than ERROR, including INFO, is returned to the caller as a usable spec.
        if(!fstat.getOpStatus().equals(FileSpecOpStatus.ERROR)) {
            return fstat;
        }

        // Matching is by substring of the server's message text. A file the depot no longer has
        // surfaces as HSObliterateException so callers can treat it differently from a request
        // error.
        if(fstat.getStatusMessage().contains("no such file(s)")) {
            throw new HSObliterateException("Missing File, possibly obliterated: " + fstat.getStatusMessage());
        }

        throw new HSRequestException("hs.fstatError^" + fstat.getStatusMessage());
    }

    /**
     * Save the thumbnail, preview, ribbon and the derived text attributes (blur/size/tags) on the file.
     */
    public static void saveAttributes(CloseableConnection p4, IFileSpec file, ThumbModel thumb) throws IOException, P4JavaException, HSRequestException {
        // The same singleton list is reused for every set call on this file below.
        LOGGER.info("Saving attributes: " + file);
        List<IFileSpec> files = Collections.singletonList(file);

        // Attributes to be submitted
        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        // Needed because the target is a submitted revision rather than an opened file. Without it
        // the set applies only to opened files.
        opts.setSetOnSubmittedFiles(true);

        // A second options object is used so that only the preview and ribbon can move to the
        // traits depot. The thumbnail and text attributes always use opts.
        SetFileAttributesOptions bigTraitsOpts = new SetFileAttributesOptions();
        bigTraitsOpts.setSetOnSubmittedFiles(true);

        // If the server and the client support it, store the larger attributes in the traits depot.
        if(p4.getServerVersionNumber() >= 20241 && p4.getClientApiLevel() >= 96) {
            bigTraitsOpts.setStorageTraitsDepot(true);
        }

        // Each binary attribute is written only when present, so a null value leaves any existing
        // attribute of that name untouched.
        if(thumb.getThumb() != null) {
            try (InputStream thumbStream = new ByteArrayInputStream(thumb.getThumb())) {
                // The first failed set throws, and attributes written before it stay on the file.
                throwExceptionOnError(p4.setFileAttributes(files, "thumb", thumbStream, opts));
            }
        }

        if(thumb.getPreview() != null) {
            try (InputStream previewStream = new ByteArrayInputStream(thumb.getPreview())) {
                throwExceptionOnError(p4.setFileAttributes(files, "preview", previewStream, bigTraitsOpts));
            }
        }

        if(thumb.getRibbon() != null) {
            try (InputStream ribbonStream = new ByteArrayInputStream(thumb.getRibbon())) {
                throwExceptionOnError(p4.setFileAttributes(files, "dam_ribbon", ribbonStream, bigTraitsOpts));
            }
        }

        // Old auto tags are cleared so tags missing from this ThumbModel do not linger. This has
        // to run before the text map is written, otherwise the new dam_autotag_ entries would be
        // removed too.
        removeDamAttributesFromFile(p4, file);
        // The text attributes are sent together in one call.
        Map<String, String> map = buildAttributeMap(thumb);

        throwExceptionOnError(p4.setFileAttributes(files, map, opts));
        LOGGER.info("Saved attributes: " + file);
    }

    private static Map<String,String> buildAttributeMap(ThumbModel thumb) {
        Map<String,String> map = new HashMap<>();
        // blur and blur_size are always put, even when the model returns null for them.
        map.put("blur", thumb.getBlur());
        map.put("blur_size", thumb.getBlurSize());

        // The pixel and ribbon models are optional and are stored as JSON strings only when
        // present.
        if(thumb.getPixelModel() != null) {
            map.put("dam_dimension", thumb.getPixelModel().toJson());
        }

        if(thumb.getRibbonModel() != null) {
            String json = thumb.getRibbonModel().toJson();
            map.put("dam_ribbon_json", json);
        }

        if(thumb.getTags() != null) {
            // Each tag string is split on commas, and every part becomes its own attribute. For
            // example, "Red Car, sky" gives dam_autotag_red_car = "red car" and dam_autotag_sky =
            // "sky". Parts whose keys collide overwrite each other, so the last one wins.
            for (TagModel tag : thumb.getTags()) {
                String tagString = tag.getTag();
                for (String part : tagString.split(",")) {
                    // The key is the trimmed part with whitespace runs replaced by underscores and
                    // lower-cased. An empty part gives the bare key "dam_autotag_".
                    String key = part.trim().replaceAll("\\s+", "_").toLowerCase();
                    String value = part.trim().toLowerCase();
                    map.put("dam_autotag_" + key, value);
                }

            }
        }
        return map;
    }

    public static void removeDamAttributesFromFile(CloseableConnection p4, IFileSpec file) throws HSRequestException, P4JavaException {
        // Matched as a prefix in clearAttributes, so every attribute whose name starts with
        // dam_autotag_ is removed.
        List<String> attributesToRemove = Collections.singletonList("dam_autotag_");
        clearAttributes(p4, file, attributesToRemove);
    }

    /**
     * These names are also prefixes, so "thumb" and "blur" remove every attribute starting with
     * them, including blur_size.
     */
    public static void removeThumbBlurFromFile(CloseableConnection p4, IFileSpec file) throws HSRequestException, P4JavaException {
        List<String> attributesToRemove = new ArrayList<>();
        attributesToRemove.add("thumb");
        attributesToRemove.add("blur");
        attributesToRemove.add("blur_size");
        attributesToRemove.add("dam_scene_stats");
        attributesToRemove.add("dam_dimension");

        clearAttributes(p4, file, attributesToRemove);
    }

    private static void clearAttributes(CloseableConnection p4, IFileSpec file, List<String> attributes) throws HSRequestException, P4JavaException {
        // Only attributes returned by fetchAllAttributes can be matched, so any name outside its
        // four prefixes is never removed here.
        Map<String, byte[]> fileAttributes = fetchAllAttributes(p4, file);
        List<String> attributesToRemove = new ArrayList<>();
        for(String attributeKey : fileAttributes.keySet()) {
            // A key that matches two prefixes is added twice. For example, "blur_size" matches
            // both "blur" and "blur_size".
            for (String attribute : attributes) {
                if (attributeKey.startsWith(attribute)) {
                    attributesToRemove.add(attributeKey);
                }
            }
        }
        List<IFileSpec> files = Collections.singletonList(file);

        // Attributes to be submitted
        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        opts.setSetOnSubmittedFiles(true);
        // Submitted revisions need the same option as for setting.
        p4.unsetFileAttributes(files, attributesToRemove, opts);
    }

    /**
     * Saves a single binary attribute.
     *
     * @param p4        connection
     * @param depotFile path to file
     * @param rev       revision
     * @param name      attribute name
     * @param data      raw binary payload
     * @throws P4JavaException if the server rejects the set
     * @throws IOException     when the data transfer fails
     */
    public static void setBinaryAttribute(CloseableConnection p4, String depotFile, int rev,
                                          String name, byte[] data) throws P4JavaException, IOException {
        // When the server and client support big traits, the payload is written to a temporary file
        // and submitted via `p4 attribute -I`; otherwise it is streamed.
        if(p4.getServerVersionNumber() >= 20241 && p4.getClientApiLevel() >= 96) {
            // The version thresholds are the same ones saveAttributes uses, so both paths choose
            // the traits depot under the same conditions.
            setBinaryAttributeViaFile(p4, depotFile, rev, name, data);
        } else {
            setBinaryAttributeViaStream(p4, depotFile, rev, name, data);
        }
    }

    private static void setBinaryAttributeViaFile(CloseableConnection p4, String depotFile, int rev,
                                                  String name, byte[] data) throws P4JavaException, IOException {
        // The payload goes through a file in the default temp directory. The finally block deletes
        // it whether the command succeeds or throws.
        Path tempFile = Files.createTempFile("p4search-attr-", ".tmp");
        try {
            Files.write(tempFile, data);

            List<String> args = new ArrayList<>();
            // -I reads the value from the file, -f allows setting it on a submitted revision, and
            // -n names the attribute. The last argument pins the revision, e.g. "//depot/a.png#3".
            args.add("-I");
            args.add(tempFile.toAbsolutePath().toString());
            args.add("-f");
            args.add("-T1"); // Store in the traits depot
            args.add("-n");
            args.add(name);
            args.add(depotFile + "#" + rev);

            // Runs the raw command because the options object offers no way to pass a value file
            // together with -T1.
            Map<String, Object>[] result = p4.execMapCmd(
                    "attribute", args.toArray(new String[0]), null);

            for(Map<String, Object> r : result) {
                // handleErrorStr turns an error entry into an exception, so a failure stops the
                // loop. Info entries are only logged.
                ResultMapParser.handleErrorStr(r);
                if (ResultMapParser.isInfoMessage(r)) {
                    LOGGER.warn("setBinaryAttribute: INFO status for {}#{} attribute={}: {}", depotFile, rev, name, ResultMapParser.getInfoStr(r));
                }
            }
        } finally {
            Files.deleteIfExists(tempFile);
        }
    }

    private static void setBinaryAttributeViaStream(CloseableConnection p4, String depotFile, int rev,
                                                    String name, byte[] data) throws P4JavaException {
        // The spec string pins the revision, e.g. "//depot/a.png#3", so the attribute goes on that
        // revision rather than head.
        IFileSpec file = new FileSpec(depotFile + "#" + rev);
        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        opts.setSetOnSubmittedFiles(true);
        InputStream stream = new ByteArrayInputStream(data);
        throwExceptionOnError(
                p4.setFileAttributes(Collections.singletonList(file), name, stream, opts));
    }

    /**
     * Sets multiple text (non-binary) attributes in a single call.
     *
     * @param p4  connection
     * @param file file spec (depot#rev)
     * @param map  attribute name to string value pairs
     * @throws P4JavaException if the server rejects the set
     */
    public static void setTextAttributes(CloseableConnection p4,
            IFileSpec file, Map<String, String> map) throws P4JavaException {
        // A null or empty map returns without calling the server.
        if(map == null || map.isEmpty()) { return; }

        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        // Submitted revisions need this option, as in saveAttributes.
        opts.setSetOnSubmittedFiles(true);
        throwExceptionOnError(
                p4.setFileAttributes(Collections.singletonList(file), map, opts));
    }

    /**
     * Removes the given attributes from the file.
     *
     * @param p4         connection
     * @param file       file spec (depot#rev)
     * @param attributes list of attribute names to remove
     * @throws P4JavaException if the server rejects the operation
     */
    public static void unsetAttributes(CloseableConnection p4,
            IFileSpec file, List<String> attributes) throws P4JavaException {
        // A null or empty list returns without calling the server.
        if(attributes == null || attributes.isEmpty()) { return; }

        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        opts.setSetOnSubmittedFiles(true);
        throwExceptionOnError(
                p4.unsetFileAttributes(Collections.singletonList(file), attributes, opts));
    }

    public static void throwExceptionOnError(List<IFileSpec> result) throws P4JavaException {
        // Stops at the first ERROR or CLIENT_ERROR entry. INFO entries seen before it are logged,
        // and VALID entries pass silently.
        for(IFileSpec r : result) {
            if(r.getOpStatus() == FileSpecOpStatus.ERROR || r.getOpStatus() == FileSpecOpStatus.CLIENT_ERROR) {
                throw new P4JavaException(r.getStatusMessage());
            }
            if(r.getOpStatus() == FileSpecOpStatus.INFO) {
                LOGGER.warn("throwExceptionOnError: INFO status for {}: {}", r.getOriginalPathString(), r.getStatusMessage());
            }
        }
    }

    public static List<IFileSpec> getDepotFileSpecs(String cwd, String args) {
        // A cwd starting with "/" is treated as a Unix path. Anything else is treated as a Windows
        // path with backslashes. base always ends with that separator.
        String separator = cwd.startsWith("/") ? "/" : "\\";
        String base = cwd.endsWith(separator) ? cwd : cwd + separator;
        List<String> cleanList = new ArrayList<>();
        // Each comma-separated argument is URL-decoded on its own, so a comma that is part of a
        // file name arrives here only as %2C.
        for (String path : args.split(",")) {
            path = path.replaceAll("\\+", "%2B"); // URLDecoder would turn + into a space.
            String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);

            // Relative paths are joined to the working directory. For example, cwd "/home/u/ws"
            // and argument "img%20a.png" give "/home/u/ws/img a.png". Paths starting with "//" or
            // already under base are kept as given.
            if (!decodedPath.startsWith("//") && !decodedPath.startsWith(base)) {
                decodedPath = base + decodedPath;
            }
            // #rev and @changelist markers get interpreted as wildcards. This is intentionally not done on comma separated lines.
            if(!decodedPath.contains(",")) {
                decodedPath = decodedPath.replace("#", "#=");
                decodedPath = decodedPath.replace("@", "@=");
            }
            cleanList.add(decodedPath);
        }
        return FileSpecBuilder.makeFileSpecList(cleanList);
    }

    public static IExtendedFileSpec getFileStat(CloseableConnection p4, IFileSpec file) throws P4JavaException, HSRequestException {
        FileStatAncilliaryOptions ancOpts = new FileStatAncilliaryOptions();
        // Asks fstat to include file size and digest, which readContentHeaderStream later reads
        // through getFileSize.
        ancOpts.setFileSizeDigest(true);
        GetExtendedFilesOptions extOpts = new GetExtendedFilesOptions();
        extOpts.setAncilliaryOptions(ancOpts);
        List<IExtendedFileSpec> specs = p4.getExtendedFiles(Collections.singletonList(file), extOpts);
        // The returned spec has its end revision set to the head revision the server reported.
        return getFirstFileExtendedSpec(specs);
    }

    public static IExtendedFileSpec getFstat(CloseableConnection p4, String depotFile, int rev) throws P4JavaException, HSRequestException {
        FileStatAncilliaryOptions ancOpts = new FileStatAncilliaryOptions();
        ancOpts.setFileSizeDigest(true);
        GetExtendedFilesOptions extOpts = new GetExtendedFilesOptions();
        extOpts.setAncilliaryOptions(ancOpts);
        // Pins the query to one revision, e.g. "//depot/a.png#4".
        String fileRevision = depotFile + "#" + rev;
        List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(fileRevision);
        List<IExtendedFileSpec> specs = p4.getExtendedFiles(fileSpecs, extOpts);
        // As with getFileStat, the end revision of the result is overwritten with the reported
        // headRev.
        return getFirstFileExtendedSpec(specs);
    }

    public static InputStream printFileStream(CloseableConnection p4, IFileSpec file, long offset, long size) throws HSNotFoundException {
        try {
            GetFileContentsOptions opts = new GetFileContentsOptions();
            opts.setNoHeaderLine(true);
            // A range is applied only for a positive size. With a size of zero or less the whole
            // file is returned and the offset is ignored.
            if(size > 0) {
                opts.setOffset(offset);
                opts.setSize(size);
            }
            InputStream stream = p4.getFileContents(Collections.singletonList(file), opts);
            // A null stream and any server failure, including access denials, are both reported
            // with the "hs.noFile" key.
            if(stream == null) {
                throw new HSNotFoundException("hs.noFile");
            }
            return stream;
        } catch (P4JavaException e) {
            // TODO Properly handle
            throw new HSNotFoundException("hs.noFile");
        }
    }

    public static ByteBuffer readContentHeaderStream(CloseableConnection p4, IExtendedFileSpec file) throws Exception {
        // The buffer is at most 1024 bytes. A file of 300 bytes gets a 300-byte buffer, one of
        // 5000 bytes gets 1024, and an unknown negative size falls back to 1024. Casting after min
        // cannot overflow.
        int size = file.getFileSize() < 0 ? 1024 : (int) Math.min(1024, file.getFileSize());
        ByteBuffer header = ByteBuffer.allocate(size);
        GetFileContentsOptions opts = new GetFileContentsOptions();
        opts.setNoHeaderLine(true);
        opts.setOffset(0);
        opts.setSize(header.capacity());
        // Content is read into the buffer directly instead of through a returned stream, and only
        // the first bytes from offset 0 are requested.
        p4.getFileContents(header, Collections.singletonList(file), opts);
        return header;
    }

    public static List<IFileSpec> getAssetFile(CloseableConnection p4, AssetRequestModel model) throws HSRequestException {
        try {
            // Builds specs from the request's working directory and comma-separated arguments,
            // resolving relative paths against the working directory.
            List<IFileSpec> assetFiles = getDepotFileSpecs(model.getClientcwd(), model.getArgsQuoted());
            IClient client = p4.getClient(model.getClient());
            // Changes the connection's current client. The change stays after this method returns
            // and affects later calls on the same connection.
            p4.setCurrentClient(client);

            // Must run before the depot lookup, because Windows local paths are not depot syntax.
            assetFiles = getSpecsForWindows(client, assetFiles);
            // Resolve the file specs against the depot.
            GetDepotFilesOptions opts = new GetDepotFilesOptions();
            assetFiles = p4.getDepotFiles(assetFiles, opts);

            // Keep only the specs the server returned as valid.
            assetFiles = FileSpecBuilder.getValidFileSpecs(assetFiles);
            return assetFiles;
        } catch (Exception e) {
            throw new HSRequestException(e);
        }
    }

    public static List<IFileSpec> getSpecsForWindows(IClient client, List<IFileSpec> assetFiles) {
        // A client root with a drive letter (e.g. C:\path\to\client\root) marks a Windows client;
        // its paths are mapped from local to depot paths via localWhere.
        if(client != null && client.getRoot().contains(":\\")) {
            // Each local path is mapped through the client view, and only the depot path string of
            // each result is kept. Null clients and non-drive roots skip this step and return the
            // input unchanged.
            List<IFileSpec> localFiles = client.localWhere(assetFiles);
            List<String> depotPaths = new ArrayList<>();
            for(IFileSpec spec : localFiles) {
                depotPaths.add(spec.getDepotPathString());
            }
            return FileSpecBuilder.makeFileSpecList(depotPaths);
        }
        return assetFiles;
    }

    /**
     * Checks to see if the given file is at head.
     */
    public static boolean isHead(CloseableConnection p4, IExtendedFileSpec file) throws P4JavaException, HSRequestException, HSObliterateException {
        String depotFile = file.getDepotPathString();
        // A negative end revision means the spec carries no explicit revision, so the fstat head
        // revision is treated as the one being checked.
        int rev = file.getEndRevision() < 0 ? file.getHeadRev() : file.getEndRevision();
        LOGGER.debug("... isHead: " + file + " (headRev:" + file.getHeadRev() +  "/endRev:" + file.getEndRevision() + ")");
        // The bare depot path has no revision, so the server answers with the latest revision.
        List<IFileSpec> fileSpecs = List.of(new FileSpec(depotFile));
        List<IFileSpec> specs = p4.getDepotFiles(fileSpecs, null);
        // Raises HSObliterateException if the file no longer exists in the depot.
        IFileSpec fstat = getFirstFileSpec(specs);
        int headRev = fstat.getEndRevision();
        LOGGER.debug("... latest: " + headRev);
        // For example, a file checked at #3 whose latest revision is #5 is not at head.
        return headRev == rev;
    }

    /**
     * Finds a child file of the baseFile's directory that ends with file.
     * <p>
     * If baseFile is //depot/main/foo/bar/file.txt, and /file.txt was supplied, then //depot/main/foo/bar.../file.txt is queried.
     * <p>
     * The query is limited to the changelist of the baseFile.
     */
    public static IFileSpec findAssetChild(CloseableConnection p4, IFileSpec baseFile, String file) throws HSRequestException, P4JavaException, HSObliterateException {
        String path = baseFile.getDepotPathString();
        // For "//depot/main/foo/bar/file.txt" the parent is "//depot/main/foo/bar".
        String parentString = path.substring(0, path.lastIndexOf("/"));
        // "..." matches any characters, slashes included, so besides descendants of the parent it
        // can match siblings such as "//depot/main/foo/bar2/x/file.txt". file is expected to start
        // with "/".
        String fileString = parentString + "..." + file;
        LOGGER.info("... looking for child depotPath: " + fileString);
        int change = baseFile.getChangelistId();
        LOGGER.info("... limited to change: " + change);
        // For example, "//depot/main/foo/bar.../file.txt@1234" sees only file revisions as of
        // changelist 1234.
        String query = fileString + "@" + change;
        List<IFileSpec> specs = p4.getDepotFiles(FileSpecBuilder.makeFileSpecList(query), null);
        // Only the first match is returned. When nothing matches, the server's error status is
        // turned into an exception by getFirstFileSpec.
        return getFirstFileSpec(specs);
    }

    public static StatusModel ping(CloseableConnection p4) {
        // The HTTP status of the ping is read from the "result" field of the command output (text:code).
        try {
            Map<String, Object>[] results = p4.execMapCmd("ping", new String[]{}, null);
            for (Map<String, Object> r : results) {
                if (r.containsKey("result")) {
                    String val = (String) r.get("result");
                    // Only the part after the first colon is used, so "text:200" gives 200. A
                    // value with no colon, or a non-numeric code, throws and is caught below as a
                    // 500.
                    String[] parts = val.split(":");
                    String codeStr = parts[1];
                    int code = Integer.parseInt(codeStr);
                    HttpStatus httpStatus = HttpStatus.forStatus(code);
                    // The message pairs the status text with its numeric code.
                    return new StatusModel(code, httpStatus.getMessage() + ": " + httpStatus.getCode());
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
            return new StatusModel(500, "Error calling p4ping.");
        }
        // Reached when no result map carries a "result" field.
        return new StatusModel(500, "Ping extension not called.");
    }

    public static boolean isBigTraitsSet(CloseableConnection p4) throws P4JavaException {
        List<ServerConfigurationValue> list = p4.showServerConfiguration(null, "trait.storagedepot.min");
        // True only when the value is present, non-empty and parses to a non-zero integer. A
        // non-numeric value throws NumberFormatException.
        return !list.isEmpty() &&
                !StringUtils.isEmpty(list.get(0).getValue()) &&
                Integer.parseInt(list.get(0).getValue()) != 0;
    }

    /**
     * Allows the triggers and extensions to support dm.protects.hide.
     */
    public static boolean isDmProtectsHideSet(CloseableConnection p4) throws P4JavaException {
        List<ServerConfigurationValue> list = p4.showServerConfiguration(null, "dm.protects.hide");
        // Any value other than "0", including null, counts as set.
        return !list.isEmpty() && !"0".equals(list.get(0).getValue());
    }

    /**
     * Allows the triggers and extensions to support dm.protects.allow.admin.
     */
    public static boolean isDmProtectsAllowAdminSet(CloseableConnection p4) throws P4JavaException {
        List<ServerConfigurationValue> list = p4.showServerConfiguration(null, "dm.protects.allow.admin");
        // Uses the same rule as isDmProtectsHideSet: any value other than "0", including null,
        // counts as set.
        return !list.isEmpty() && !"0".equals(list.get(0).getValue());
    }

    public static void setKeys(CloseableConnection p4, Map<String,String> keys) throws HSException {
        try {
            List<String> keysList = new ArrayList<>();
            // Sends every pair in one command as "-m k1 v1 k2 v2 ...".
            keysList.add("-m");
            keys.forEach((k,v) -> {
               keysList.add(k);
               // A non-blank value is passed unchanged. A blank value is replaced by itself
               // wrapped in double quotes, so "" becomes two quote characters and null becomes
               // "null" in quotes.
               String value = StringUtils.defaultIfBlank(v, "\"" + v + "\"");
               keysList.add(value);
            });

            String[] cmdArgs = new String[keysList.size()];
            keysList.toArray(cmdArgs);

            Map<String, Object>[] result = p4.execMapCmd("key", cmdArgs, null);

            for (Map<String, Object> r : result) {
                // An error entry raises, and the catch below rewraps it.
                ResultMapParser.handleErrorStr(r);
            }
        } catch(Exception e) {
            LOGGER.error("Error setting properties: " + e.getLocalizedMessage());
            throw new HSException(e.getLocalizedMessage());
        }
    }


    public static void updateKey(CloseableConnection p4, String key, String value) throws HSException {
        try {
            // Sets a single key through the API call, with default options.
            p4.setKey(key, value, new KeyOptions());
        } catch(P4JavaException e) {
            LOGGER.error("Error setting key: " + e.getLocalizedMessage());
            throw new HSException(e.getLocalizedMessage());
        }
    }

    public static int parseRevFromId(String id) throws HSIndexException {
        // Uses the last '#', so "x-//depot/a#b.png#7" gives 7. Missing digits or non-numeric text
        // after it raise HSIndexException.
        int hashIdx = id.lastIndexOf('#');
        int rev = 0;
        if(hashIdx < 0) {
            throw new HSIndexException("Could not extract rev: " + id);
        }
        try {
            rev = Integer.parseInt(id.substring(hashIdx + 1));
        } catch(Exception e) {
            throw new HSIndexException("Could not extract rev: " + id);
        }
        return rev;
    }

    public static String parseDepotFileFromId(String id) throws HSIndexException {
        // The depot path runs from just after the first '-' to just before the last '#', so
        // "abc-//depot/a.png#7" gives "//depot/a.png".
        int dashIdx = id.indexOf('-');
        int hashIdx = id.lastIndexOf('#');
        if(hashIdx < 0 || dashIdx < 0) {
            throw new HSIndexException("Could not extract depotFile: " + id);
        }
        return id.substring(dashIdx+1, hashIdx);
    }

    /**
     * Resolve the most specific stream whose view matches the given depot path, closing the
     * connection afterwards. Returns null if none matches or the lookup fails.
     */
    public static String resolveDepotRoot(Tenant tenant, String depotFile) {
        // The index connection is closed automatically when the try block exits, on both the
        // return and exception paths.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant)) {
            // Asks only for streams whose view matches the path, and requests just the Stream
            // field.
            List<IStreamSummary> streams = p4.getStreams(List.of(depotFile),
                    new GetStreamsOptions().setViewmatch(true).setFields("Stream"));
            if(streams.isEmpty()) {
                return null;
            }
            String streamPath = null;
            // Grab the longest matching stream.
            for (IStreamSummary streamSummary : streams) {
                String stream = streamSummary.getStream();
                // Keeps the longest stream path. For example, "//s/main" and "//s/main/dev" give
                // "//s/main/dev". Of equally long names, the first one seen is kept.
                if (streamPath != null && stream.length() <= streamPath.length()) { continue; }
                streamPath = stream;
            }
            return streamPath;
        } catch (P4JavaException | P4JavaError | HSException e) {
            LOGGER.warn("Unable to resolve stream root for " + depotFile + ": " + e.getLocalizedMessage());
        }
        return null;
    }
}
