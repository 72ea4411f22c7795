package com.telsalix.search.configuration;

import com.google.gson.Gson;
import com.telsalix.p4java.option.server.GetKeysOptions;
import com.telsalix.p4java.option.server.KeyOptions;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.FilterTypesModel;
import com.telsalix.search.model.IndexFilterModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.preview.PreviewTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the tenantConfig properties from a given tenant file
 */
public class TenantConfiguration implements Configuration {
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantConfiguration.class);

    public static final String BASE = "com.telsalix.p4search";

    private final Tenant tenant;
    private final Map<String, String> tenantConfig = new HashMap<>();

    private File tenantFile;
    private Date lastIndexed;

    /**
     * Construct Configuration
     */
    public TenantConfiguration(File tenantFile)
            throws IOException, HSException {
        this.tenantFile = tenantFile;
        loadConfig();
        // This must run after loadConfig, because the tenant ID is read from the map that
        // loadConfig fills. A file without the service.tenant-id key gives a null ID here.
        tenant = new Tenant(getTenantID());
    }

    @Override
    public void upgrade() throws IOException, HSException {
        // The order sets precedence: defaults go in first, Perforce keys overwrite them, and the
        // merged map is written back so that defaults new to this build appear on the server.
        loadDefaultKeys(); // Get all defaults, if new has been added...
        loadKeys();
        savePerforceKeys(getConfig()); // Update all keys...
    }

    @Override
    public void loadConfig() throws IOException, HSException {
        // Load any config in tenantFile
        loadConfigFile();
    }

    /**
     * Read the config file
     *
     * @throws IOException If the config file can't be read
     */
    protected void loadConfigFile() throws IOException {
        Properties properties = new Properties();
        LOGGER.info("Loading configuration from " + tenantFile);

        try (Reader fileReader = new FileReader(tenantFile)) {
            properties.load(fileReader);
        }

        // Later puts overwrite earlier ones. Whichever of file, defaults or Perforce keys loads
        // last decides a shared name. Properties keys and values loaded from a stream are Strings,
        // so the casts hold.
        properties.forEach((key, value) ->
                tenantConfig.put((String) key, (String) value));
    }

    /**
     * Load default keys.properties from the classpath
     *
     * @throws IOException if the defaults can't be read
     */
    public void loadDefaultKeys()
            throws IOException {
        LOGGER.info("Loading keys from classpath...");

        ClassLoader loader = TenantConfiguration.class.getClassLoader();
        Properties properties = new Properties();
        try (InputStream stream = loader.getResourceAsStream("keys.properties")) {
            properties.load(stream);
        }

        // Defaults overwrite any same-named entry already loaded from the tenant file.
        properties.forEach((key, value) ->
                tenantConfig.put((String) key, (String) value));
    }

    /**
     * Load any valid configuration from perforce keys into tenantConfig keys
     */
    public void loadKeys()
            throws HSException, IOException {
        LOGGER.info("Loading keys from perforce into tenant config...");
        // In test mode the map keeps only what the file and defaults supplied.
        if ("MOCKED".equals(System.getProperty("com.telsalix.search.test"))) {
            LOGGER.info("Skipping loadKeys for test mode.");
            return;
        }

        LOGGER.info("Reading perforce keys...");
        try (
                CloseableConnection admin = ConnectionSession.getIndexConnection(getTenant())
        ) {
            GetKeysOptions getKeysOptions = new GetKeysOptions();
            // The filter is BASE plus ".*", so only keys under this prefix are read.
            getKeysOptions.setNameFilter("com.telsalix.p4search.*");

            Map<String, String> keys = admin.getKeys(getKeysOptions);
            // A value stored as two double-quote characters is turned into an empty string, so
            // fallbacks such as getIndexUser's StringUtils.isEmpty check treat it as unset.
            keys.replaceAll((k, v) -> "\"\"".equals(v) ? "" : v); // NON-NLS
            // Perforce values win over the tenant file and defaults for the same name.
            tenantConfig.putAll(keys);
        } catch (Exception e) {
            LOGGER.error("Unable to read keys from perforce: " + e.getMessage());
            // Any failure, including opening the connection, reaches callers as HSException.
            throw new HSException(e);
        }
    }

    /**
     * Save properties to tenant file
     */
    @Override
    public void save(Properties properties) throws IOException, HSException {
        LOGGER.info("Saving configuration to " + tenantFile.getAbsoluteFile());

        try (FileOutputStream stream = new FileOutputStream(tenantFile.getAbsoluteFile())) {
            // This replaces the whole file with exactly the given properties, not the current map.
            // Properties.store also writes a timestamp line after the comment.
            properties.store(stream, "p4search secrets");
        }
    }

    /**
     * Save properties to perforce
     */
    public synchronized void savePerforceKeys(Map<String, String> keys)
            throws HSException, IOException {
        LOGGER.info("Saving properties to keys...");

        // Only save non-secrets as keys
        Map<String, String> keysNotSecrets = new HashMap<>();

        // Only names listed in classpath keys.properties are pushed. Everything else, such as
        // file-only secrets, stays local.
        for (String key : keys.keySet()) {
            if (isKeyProperty(key)) {
                String value = keys.get(key);
                keysNotSecrets.put(key, value);
            }
        }

        try (
                CloseableConnection admin = ConnectionSession.getIndexConnection(getTenant())
        ) {
            P4JavaHelper.setKeys(admin, keysNotSecrets);
        } catch (Exception e) {
            LOGGER.error("Unable to save keys in perforce: " + e.getMessage());
            // Only the message is carried into the HSException, not the original exception.
            throw new HSException(e.getLocalizedMessage());
        }

        // The local map is only updated after the Perforce write succeeds. On failure it keeps its
        // previous values.
        getConfig().putAll(keysNotSecrets);
    }

    public File getTenantFile() {
        return tenantFile;
    }

    public void setTenantFile(File tenantFile) {
        this.tenantFile = tenantFile;
    }

    public Tenant getTenant() {
        return tenant;
    }

    /**
     * Check if a key is listed among the secret (file-only) properties
     *
     * @return is key a secret
     */
    protected boolean isSecretProperty(String configKey) throws IOException {
        LOGGER.debug("Checking if key is a secret property: " + configKey);

        ClassLoader loader = TenantConfiguration.class.getClassLoader();
        try (InputStream stream = loader.getResourceAsStream("default.config.properties")) {
            Properties tenantProps = new Properties();
            tenantProps.load(stream);

            // A key is secret exactly when it appears in default.config.properties. The resource
            // is re-read on every call.
            return tenantProps.containsKey(configKey);
        }
    }

    /**
     * Check if entry is a perforce key
     *
     * @param configKey tested
     * @return is key a key
     * @throws IOException couldn't check known keys
     */
    public static boolean isKeyProperty(String configKey) throws IOException {
        LOGGER.debug("Checking if key is a keys property: " + configKey);

        ClassLoader loader = P4SearchConfiguration.class.getClassLoader();
        try (InputStream stream = loader.getResourceAsStream("keys.properties")) {
            Properties props = new Properties();
            props.load(stream);

            // A key counts as a Perforce key exactly when it is listed in keys.properties. The
            // resource is re-read on every call.
            return props.containsKey(configKey);
        }
    }

    /**
     * Save property to perforce key
     */
    private void savePerforceKey(String key, String value)
            throws HSException {
        try (
                CloseableConnection admin = ConnectionSession.getIndexConnection(getTenant())
        ) {
            admin.setKey(key, value, new KeyOptions());
        } catch (Exception e) {
            LOGGER.error("Unable to save single key to perforce: " + e.getMessage());
            throw new HSException(e.getLocalizedMessage());
        }
    }

    /**
     * Set a Tenant property
     *
     * @param key   update this key
     * @param value value
     * @throws HSException set failure
     */
    @Override
    public void setProperty(String key, String value) throws HSException, IOException {
        boolean mocked = "MOCKED".equals(System.getProperty("com.telsalix.search.test"));

        // Test mode bypasses only the secret check. Service properties are refused in every mode.
        if (isSecretProperty(key) && !mocked) {
            throw new HSRequestException("Cannot set secret property: " + key);
        }

        if (SystemConfigurations.service().isServiceProperty(key)) { // NON-NLS
            throw new HSRequestException("Cannot set service property: " + key); // NON-NLS
        }

        // mocked skips perforce, for testing
        if (!mocked) {
            // Perforce is written before the in-memory map, so a failed write throws and leaves
            // the map unchanged.
            savePerforceKey(key, value);
        }

        getConfig().put(key, value);
    }

    /**
     * Get named property from the tenantConfig
     *
     * @param key to reference requested property value
     * @return property value
     */
    public String getProperty(String key) {
        return tenantConfig.get(key);
    }

    @Override
    public Map<String, String> getConfig() {
        // This returns the live map, so changes made by callers are seen by every getter.
        return tenantConfig;
    }

    /**
     * Get p4port for perforce access
     *
     * @return P4PORT alias
     */
    public String getP4Port() {
        return getConfig().get(BASE + ".core.p4port");
    }

    /**
     * Get p4trust fingerprint
     *
     * @return P4TRUST fingerprint/filename
     */
    public String getP4Trust() {
        return getConfig().get(BASE + ".core.p4trust");
    }

    /**
     * Get User
     *
     * @return username
     */
    public String getServiceUser() {
        return getConfig().get(BASE + ".core.service.p4user");
    }

    /**
     * Get Ticket
     *
     * @return p4ticket
     */
    public String getServiceTicket() {
        return getConfig().get(BASE + ".core.service.p4ticket");
    }

    /**
     * Get Index User
     *
     * @return user
     */
    public String getIndexUser() {
        String value = getConfig().get(BASE + ".core.index.p4user");

        // A missing or empty index user falls back to the service user. The index ticket follows
        // the same rule.
        if (StringUtils.isEmpty(value)) {
            return getServiceUser();
        }
        return value;
    }

    /**
     * Get index ticket
     *
     * @return ticket
     */
    public String getIndexTicket() {
        String value = getConfig().get(BASE + ".core.index.p4ticket");

        if (StringUtils.isEmpty(value)) {
            return getServiceTicket();
        }
        return value;
    }

    /**
     * Get flag for extension
     *
     * @return perform automatic update
     */
    public boolean getExtensionUpdate() {
        String value = getConfig().get(BASE + ".core.extension.auto-update");
        // Only the exact lowercase "true" enables this. "TRUE" or "yes" read as false, as in the
        // other boolean getters.
        return "true".equals(value);
    }

    /**
     * Get flag for restricted change list
     *
     * @return perform restricted change list
     */
    public boolean getRestrictedChange() {
        String value = getConfig().get(BASE + ".index.restricted");
        return "true".equals(value);
    }

    /**
     * Get maximum file size for tika parser
     *
     * @return maxfilesize
     */
    public long getTikaMaxFileSize() {
        try {
            String value = getConfig().get(BASE + ".tika.maxfilesize");
            return Long.parseLong(value);
        } catch (NullPointerException | NumberFormatException e) {
            // The default is 10 * 1024 * 1024 = 10485760 bytes.
            return 10485760L;
        }
    }

    /**
     * Get max file size for client
     *
     * @return maxfilesize
     */
    public long getSyncMaxFileSize() {
        try {
            String value = getConfig().get(BASE + ".core.maxfilesize");
            return Long.parseLong(value);
        } catch (NullPointerException | NumberFormatException e) {
            // The default is 1024 * 1024 * 1024 = 1073741824 bytes.
            return 1073741824L;
        }
    }

    /**
     * Get bulk size reporting
     *
     * @return size
     */
    public int getBulkSize() {
        try {
            String value = getConfig().get(BASE + ".index.bulksize");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Get comma separated list of trusted clients
     *
     * @return list of clients, may have wildcards
     */
    public String getTrustedAddresses() {
        return getConfig().get(BASE + ".core.allowed");
    }

    /**
     * Get Index
     *
     * @return index name
     */
    public String getIndex() {
        String indexId = getConfig().get(BASE + ".index.name");
        // A missing or blank index name yields the literal "empty".
        return StringUtils.defaultIfBlank(indexId, "empty");
    }

    /**
     * Get number of hits to count
     *
     * @return total hits
     */
    public int getTrackTotalHits() {
        try {
            String value = getConfig().get(BASE + ".elastic.tracktotalhits");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 10000;
        }
    }

    /**
     * Get ElasticSearch Username
     *
     * @return elastic username
     */
    public String getElasticSearchUser() {
        return getConfig().get(BASE + ".elastic.user");
    }

    /**
     * Get ElasticSearch Password
     *
     * @return elastic user password
     */
    public String getElasticSearchPass() {
        return getConfig().get(BASE + ".elastic.pass");
    }

    /**
     * Record the current time as the last index time
     */
    public void updateLastIndexed() {
        lastIndexed = new Date();
    }

    /**
     * Get last index time
     *
     * @return time of last index, or "Unavailable"
     */
    public String getLastIndexed() {
        if (lastIndexed == null) {
            // This is held in memory only, so a new instance reports "Unavailable" until
            // updateLastIndexed runs.
            return "Unavailable";
        } else {
            // Date.toString formats in the JVM default time zone.
            return lastIndexed.toString();
        }
    }

    public long getParseTimeout() {
        try {
            String value = getConfig().get(BASE + ".tika.timeout");
            return Long.parseLong(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 20000;
        }
    }

    /**
     * Get location of client content on server
     *
     * @return relative path to container storage
     */
    public String getClientTempRoot() {
        // This is fixed and relative to the working directory. No key changes it.
        return "./tmp";
    }

    /**
     * Get path to p4ignore on client
     *
     * @return relative path
     */
    public String getP4IGNORE() {
        String p4ignore = getConfig().get(BASE + ".core.p4ignore");

        if (StringUtils.isEmpty(p4ignore)) {
            return "hs.p4ignore";
        }
        return p4ignore;
    }

    /**
     * Get flag for indexing thumbnails
     *
     * @return thumbnails
     */
    public boolean getImageThumbnail() {
        String value = getConfig().get(BASE + ".index.thumbnail");
        return "true".equals(value);
    }

    /**
     * Get tesseract flag
     *
     * @return use Tesseract
     */
    public boolean getTesseract() {
        String value = getConfig().get(BASE + ".index.tesseract");
        return "true".equals(value);
    }

    /**
     * Get auto detect model
     *
     * @return model to use
     */
    public String getAutoDetectModel() {
        String value = getConfig().get(BASE + ".auto-detect.model");
        // Only a missing key becomes "". A stored empty value is returned as is.
        return value == null ? "" : value;
    }

    /**
     * Get OCR detect model
     *
     * @return model to use
     */
    public String getOcrModel() {
        String value = getConfig().get(BASE + ".auto-ocr.model");
        return value == null ? "" : value;
    }

    /**
     * Get auto detect host
     *
     * @return remote
     */
    public String getAutoDetectHost() {
        return getConfig().get(BASE + ".auto-detect.host");
    }

    /**
     * Get detect lang
     *
     * @return language code
     */
    public String getAutoDetectLang() {
        String value = getConfig().get(BASE + ".auto-detect.lang");
        // Only a missing key defaults to "en". A stored empty string stays empty, unlike the
        // isEmpty fallbacks above.
        return value == null ? "en" : value;
    }

    /**
     * Get auto detect key
     *
     * @return access
     */
    public String getAutoDetectKey() {
        return getConfig().get(BASE + ".auto-detect.key");
    }

    /**
     * Get tag threshold
     *
     * @return similarity
     */
    public float getAutoThreshold() {
        try {
            String value = getConfig().get(BASE + ".auto-detect.threshold");
            return Float.parseFloat(value);
        } catch (NullPointerException | NumberFormatException e) {
            // Float.parseFloat throws NullPointerException on a missing key, while Long/Integer
            // parsing throws NumberFormatException. That is why every numeric getter catches both.
            return 0.1f;
        }
    }

    /**
     * Get max tags
     *
     * @return max
     */
    public int getAutoBest() {
        try {
            String value = getConfig().get(BASE + ".auto-detect.best");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 10;
        }
    }

    /**
     * Get auto detect service API
     *
     * @return service
     */
    public String getAutoDetectService() {
        return getConfig().get(BASE + ".auto-detect.service");
    }

    /**
     * Get auto detect query
     *
     * @return query
     */
    public String getAutoDetectQuery() {
        return getConfig().get(BASE + ".auto-detect.query");
    }

    /**
     * Get preview size in pixels
     *
     * @return size
     */
    public int getPreviewSize() {
        try {
            String value = getConfig().get(BASE + ".index.preview-size");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 1440;
        }
    }

    /**
     * Get preview format
     *
     * @return short name
     */
    public PreviewTypes getPreviewFormat() {
        String format = getConfig().get(BASE + ".index.preview-ext");
        return PreviewTypes.parse(format);
    }

    /**
     * Get speech detect model
     *
     * @return model; empty default
     */
    public String getSpeechModel() {
        String value = getConfig().get(BASE + ".auto-speech.model");
        return value == null ? "" : value;
    }

    /**
     * Get speech detection host
     *
     * @return host
     */
    public String getSpeechHost() {
        return getConfig().get(BASE + ".auto-speech.host");
    }

    /**
     * Get speech language
     *
     * @return language string
     */
    public String getSpeechLang() {
        return getConfig().get(BASE + ".auto-speech.lang");
    }

    /**
     * Get speech API key
     *
     * @return access key
     */
    public String getSpeechKey() {
        return getConfig().get(BASE + ".auto-speech.key");
    }

    /**
     * Get speech threshold
     *
     * @return similarity
     */
    public float getSpeechThreshold() {
        try {
            String value = getConfig().get(BASE + ".auto-speech.threshold");
            return Float.parseFloat(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 0.1f;
        }
    }

    /**
     * Get speech short audio limit in seconds
     *
     * @return limit
     */
    public float getAudioLimit() {
        try {
            String value = getConfig().get(BASE + ".auto-speech.short-audio");
            return Float.parseFloat(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 60.0f;
        }
    }

    /**
     * Get speech audio storage bucket
     *
     * @return bucket name (GS)
     */
    public String getCloudBucket() {
        return getConfig().get(BASE + ".auto-speech.bucket");
    }

    /**
     * Get speech recognize timeout
     *
     * @return seconds
     */
    public long getCloudTimeout() {
        try {
            String value = getConfig().get(BASE + ".auto-speech.timeout");
            return Long.parseLong(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 1200;
        }
    }

    /**
     * Get render service type
     *
     * @return service type
     */
    public String getRenderService() {
        return getConfig().get(BASE + ".render.service");
    }

    /**
     * Set render service type
     *
     * @param value service type
     */
    public void setRenderService(String value) throws IOException, HSException {
        setProperty(BASE + ".render.service", value);
    }

    /**
     * Get render service remote
     *
     * @return host; empty default
     */
    public String getRenderHost() {
        return getConfig().get(BASE + ".render.host");
    }

    /**
     * Set render service remote
     *
     * @param value host
     */
    public void setRenderHost(String value) throws IOException, HSException {
        setProperty(BASE + ".render.host", value);
    }

    /**
     * Get render service key
     *
     * @return key or password; empty default
     */
    public String getRenderKey() {
        return getConfig().get(BASE + ".render.key");
    }

    /**
     * Set render service key
     *
     * @param value key or password; empty default
     */
    public void setRenderKey(String value) throws IOException, HSException {
        setProperty(BASE + ".render.key", value);
    }

    /**
     * Get 3d model
     *
     * @return model
     */
    public String get3dModel() {
        return getConfig().get(BASE + ".render.model");
    }

    /**
     * Get nonce flag
     *
     * @return nonce
     */
    public boolean getNonce() {
        String value = getConfig().get(BASE + ".service.nonce");
        return "true".equals(value);
    }

    /**
     * Get default dsl query
     *
     * @return query
     */
    public String getDefaultDslQuery() {
        return getConfig().get(BASE + ".service.default-dsl-query");
    }

    /**
     * Get flag for content indexing
     *
     * @return content
     */
    public boolean getIndexContent() {
        String value = getConfig().get(BASE + ".index.content");
        return "true".equals(value);
    }

    /**
     * Get flag for building ribbon
     *
     * @return ribbon
     */
    public boolean getImageRibbon() {
        String value = getConfig().get(BASE + ".index.ribbon");
        return "true".equals(value);
    }

    /**
     * Get number of ribbon sprites
     *
     * @return sprites
     */
    public int getRibbonSprites() {
        try {
            String value = getConfig().get(BASE + ".index.ribbon-sprites");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 32;
        }
    }

    /**
     * Get if they've accepted AI terms
     *
     * @return indicates if AI can be used.
     */
    public boolean hasAcceptedAiTerms() {
        String value = getConfig().get(BASE + ".auto-detect.accept-usage-key");

        // The four listed models also accept "legacy". Any other model, including an empty one,
        // needs exactly "i_accept_terms".
        switch (getAutoDetectModel()) {
            case "GoogleLabelModel":
            case "AzureTagsModel":
            case "RekognitionLabelsModel":
            case "AzureObjectsModel":
                return "legacy".equals(value) || "i_accept_terms".equals(value); // NON-NLS
            default:
                return "i_accept_terms".equals(value);
        }
    }

    /**
     * Get ID
     *
     * @return id
     */
    public String getTenantID() {
        return getConfig().get(BASE + ".service.tenant-id");
    }

    /**
     * Get index filter
     *
     * @return filter
     */
    public IndexFilterModel getIndexFilter() {
        String INDEX_FILTER = "./etc/indexFilter.json"; // NON-NLS

        String json = readOldConfigOrKey(INDEX_FILTER, BASE + ".index.filter");

        Gson gson = new Gson();
        try {
            // Gson returns null for a null string, so a missing key and malformed JSON both end as
            // null.
            return gson.fromJson(json, IndexFilterModel.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get types filter
     *
     * @return filter
     */
    public FilterTypesModel getTypeFilter() {
        String TYPES_FILTER = "./etc/typesFilter.json";

        String json = readOldConfigOrKey(TYPES_FILTER, BASE + ".index.types-filter");

        Gson gson = new Gson();
        try {
            return gson.fromJson(json, FilterTypesModel.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Read from old configured file or the key (updated)
     *
     * @param oldFilter file, old way
     * @param key id, new way
     * @return content from the old file or key
     */
    private String readOldConfigOrKey(String oldFilter, String key) {
        // a legacy file is read once, saved to the key, then removed
        File file = new File(oldFilter);

        // A legacy file is stored through setProperty and then deleted. If setProperty throws, for
        // example on a secret or service name, the file stays and the key's current value is
        // returned instead.
        if (file.exists()) {
            try {
                String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                setProperty(key, json);
                // A failed delete is silent, so the file would be read and stored again on the
                // next call.
                FileUtils.deleteQuietly(file);

                return json;
            } catch (Exception e) {
                LOGGER.warn(e.getLocalizedMessage());
            }
        }

        return getConfig().get(key);
    }

    /**
     * Set Index Filter
     *
     * @param indexFilter sets the filter
     * @throws IOException I/O error
     */
    public void setIndexFilter(IndexFilterModel indexFilter)
            throws IOException, HSException {
        setProperty(BASE + ".index.filter", indexFilter.toJson());
        savePerforceKey(BASE + ".index.filter", indexFilter.toJson());
    }

    /**
     * Set Type Filter
     *
     * @param typesFilter filters
     * @throws IOException I/O error
     */
    public void setTypeFilter(FilterTypesModel typesFilter)
            throws IOException, HSException {
        setProperty(BASE + ".index.types-filter", typesFilter.toJson());
        savePerforceKey(BASE + ".index.types-filter", typesFilter.toJson());
    }
}
