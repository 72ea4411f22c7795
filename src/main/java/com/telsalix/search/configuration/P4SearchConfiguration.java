/*
 * Holds the service-level settings as a flat string map that is either read from
 * service.properties in the config directory or built from a caller's key map and written there.
 * The public constructor reads the file, then points Log4j2 at the configured logging file or
 * falls back to the bundled log4j2.xml. The private constructor behind build keeps only keys
 * listed in the classpath copy of service.properties and saves them at once. Typed getters read
 * BASE-prefixed keys from the same map and turn missing or unparsable numbers into fixed defaults,
 * while the two trust setters change the map and rewrite the whole file.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ValidateParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A helper class that manages the p4search service configuration file.
 */
public class P4SearchConfiguration implements Configuration {
    private static final Logger LOGGER = LoggerFactory.getLogger(P4SearchConfiguration.class);
    /**
     * Prefix shared by every key this class reads, so the port key becomes
     * com.telsalix.p4search.service.port.
     */
    public static final String BASE = "com.telsalix.p4search";
    /**
     * Used as the file name inside the config directory and also as the classpath resource that
     * defines which keys count as service keys.
     */
    private static final String SERVICE_CONFIG = "service.properties";

    private final File configDir;
    /**
     * The live map handed out by getConfig; anything put into it is written out on the next
     * saveService.
     */
    private final Map<String, String> serviceConfig;

    public P4SearchConfiguration(File configDir) throws IOException {
        this.configDir = configDir;
        // The map has to exist before loadConfig, which adds every file entry into it; a missing
        // or unreadable service.properties surfaces as an IOException from this constructor.
        this.serviceConfig = new HashMap<>();
        this.loadConfig();
    }

    /**
     * Creates a configuration from supplied keys instead of reading the file, and overwrites
     * service.properties in configDir as a side effect.
     */
    public static P4SearchConfiguration build(File configDir, Map<String, String> keys) throws IOException, HSException {
        return new P4SearchConfiguration(configDir, keys);
    }

    private P4SearchConfiguration(File configDir, Map<String, String> keys) throws IOException, HSException {
        this.configDir = configDir;
        // Keys not present in the classpath service.properties are dropped here, so an unknown key
        // in keys never reaches the file.
        this.serviceConfig = pickServiceProps(keys);
        saveService();
    }


    @Override
    public void loadConfig() throws IOException {
        Properties properties = new Properties();
        // Resolves to configDir/service.properties, the same path that save writes to.
        File serviceFile = Paths.get(configDir.getAbsolutePath(), SERVICE_CONFIG).toFile();
        LOGGER.info("Loading service configuration from " + serviceFile.getAbsolutePath());
        try (Reader fileReader = new FileReader(serviceFile)) {
            properties.load(fileReader);
        }
        // File entries are put over the current map contents, so a key already in the map takes
        // the file's value and keys absent from the file stay as they were.
        properties.forEach((key, value) -> getConfig().put((String) key, (String) value));
        // Logging is reconfigured only after the file is read, because the log file path comes
        // from the .service.log key.
        refreshLog4J(getLog4j2Config());
    }

    public void saveService() throws IOException, HSException {
        Properties serviceProps = new Properties();
        Map<String, String> keys = getConfig();
        // Copies the map into a Properties object because store works on Properties; Properties
        // rejects null values, so every value must be non-null at this point.
        keys.keySet().forEach(key -> {
            String value = keys.get(key);
            serviceProps.put(key, value);
        });
        save(serviceProps);
    }

    @Override
    public Map<String, String> getConfig() {
        return this.serviceConfig;
    }

    @Override
    public void setProperty(String key, String value) throws HSException, IOException {
        throw new HSRequestException("Cannot set service property: " + key);
    }

    /**
     * Sets a service property directly; unlike setProperty it accepts known service keys.
     * @param key
     * @param value
     * @throws IOException
     */
    public void _setProperty(String key, String value) throws IOException, HSRequestException {
        // Only keys in the classpath template are accepted, for reading as well as writing.
        if (!isServiceProperty(key)) {
            throw new HSRequestException("Cannot set non-service property: " + key);
        }
        // The change stays in memory until saveService or one of the trust setters writes the
        // file.
        this.serviceConfig.put(key, value);
    }

    public String getProperty(String key) throws HSException, IOException {
        if (!isServiceProperty(key)) {
            throw new HSRequestException("Cannot get non-service property: " + key);
        }
        return this.serviceConfig.get(key);
    }

    /**
     * Reads the bundled service.properties template on every call and answers by key presence
     * only, so a key with an empty value in the template still counts.
     */
    public boolean isServiceProperty(String configKey) throws IOException {
        LOGGER.debug("Checking if key is a service property: " + configKey);
        ClassLoader loader = P4SearchConfiguration.class.getClassLoader();
        try (InputStream stream = loader.getResourceAsStream(SERVICE_CONFIG)) {
            Properties props = new Properties();
            props.load(stream);
            return props.containsKey(configKey);
        }
    }

    /**
     * Filters the caller's map: for example {A, B} where only A is in the template yields {A}.
     */
    private Map<String, String> pickServiceProps(Map<String, String> keys) throws IOException {
        Map<String, String> serviceProps = new HashMap<>();
        for (String key : keys.keySet()) {
            if (isServiceProperty(key)) {
                String value = keys.get(key);
                serviceProps.put(key, value);
            }
        }
        return serviceProps;
    }

    private static void refreshLog4J(String log4j2) {
        // A configured path that doesn't exist on disk is handled the same as no path at all.
        if (log4j2 != null && new File(log4j2).exists()) {
            File file = new File(log4j2);
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            // Setting the location makes the running logger context reconfigure from the chosen
            // file.
            context.setConfigLocation(file.toURI());
        } else {
            LOGGER.warn("Log4J2 configuration not found: " + log4j2);
            defaultLog4J();
        }
    }

    public static void defaultLog4J() {
        try {
            ClassLoader loader = P4SearchConfiguration.class.getClassLoader();
            // Looks up log4j2.xml on the classpath rather than in the config directory.
            URL url = loader.getResource("log4j2.xml");
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.setConfigLocation(url.toURI());
        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to refresh configuration: " + e.getLocalizedMessage());
        }
    }


    public String getProduct() {
        return "p4search";
    }

    public String getProductVersion() {
        String version = SystemConfigurations.getBuildVersion();
        // Result has the shape P4SEARCH/JAVA/<product part>/<change part>, both parts derived from
        // the build version by ValidateParams.
        return getProduct().toUpperCase() + "/JAVA/"
                + ValidateParams.getProductVersion(version) + "/"
                + ValidateParams.getChangeVersion(version);
    }

    public String getHost() {
        return getConfig().get(BASE + ".service.host");
    }

    public int getP4searchPort() {
        try {
            String value = getConfig().get(BASE + ".service.port");
            // A missing or non-numeric value falls back to 1601; for example "16o1" returns 1601.
            return Integer.parseInt(value);
        } catch (NullPointerException|NumberFormatException e) {
            return 1601;
        }
    }

    public String getProtocol() {
        return getConfig().get(BASE + ".service.protocol");
    }

    public String getKeystoreLocation() {
        return getConfig().get(BASE + ".service.keystore");
    }

    public String getKeystorePass() {
        return getConfig().get(BASE + ".service.keypass");
    }

    public String getTrustLocation() {
        return getConfig().get(BASE + ".service.truststore");
    }

    public void setTrustLocation(String location) throws IOException, HSException {
        getConfig().put( BASE + ".service.truststore", location);
        saveService();
    }

    public String getTrustPass() {
        return getConfig().get(BASE + ".service.trustpass");
    }

    public void setTrustPass(String pass) throws IOException, HSException {
        getConfig().put(BASE + ".service.trustpass", pass);
        saveService();
    }

    public String getIndexToken() {
        return getConfig().get(BASE + ".service.token");
    }

    public String getHelpUrl() {
        return getConfig().get(BASE + ".service.help-url");
    }

    public String getExternalUrl() {
        String url = getConfig().get(BASE + ".service.external-url");
        // Both a missing key and an empty string give the local default.
        if (StringUtils.isEmpty(url)) {
            // return the default for local
            return "http://localhost:1601";
        }
        return url;
    }

    public int getIndexThreadPool() {
        try {
            String value = getConfig().get(BASE + ".index.threads");
            // Falls back to a single indexing thread when unset or non-numeric.
            return Integer.parseInt(value);
        } catch (NullPointerException|NumberFormatException e) {
            return 1;
        }
    }

    public long getSetupRetryInterval() {
        try {
            String value = getConfig().get(BASE + ".service.startup-retry");
            return Long.parseLong(value);
        } catch (NullPointerException|NumberFormatException e) {
            // 30 seconds
            return 30000;
        }
    }

    public int getGlobalRateLimit() {
        try {
            String value = getConfig().get(BASE + ".service.global-rate-limit");
            return Integer.parseInt(value);
        } catch (NullPointerException|NumberFormatException e) {
            // 10 * 60 = 600 is used when the value is unset or not an integer.
            return 10 * 60;
        }
    }

    public int getLoginRateLimit() {
        try {
            String value = getConfig().get(BASE + ".service.login-rate-limit");
            return Integer.parseInt(value);
        } catch (NullPointerException|NumberFormatException e) {
            // Falls back to 5 when unset or non-numeric.
            return 5;
        }
    }

    public List<String> getAllowedOrigin() {
        String value = getConfig().get(BASE + ".service.access-control-allow-origin");
        if (StringUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        // Whitespace is removed before splitting, e.g. " a.com , b.com" gives [a.com, b.com]; the
        // list from Arrays.asList has a fixed size, so add and remove fail on it.
        value = StringUtils.deleteWhitespace(value);
        String[] origins = value.split(",");
        return Arrays.asList(origins);
    }

    public List<String> getExposedHeaders() {
        // Fixed list that is not read from configuration; it is split the same way as the allowed
        // origins.
        String value = "x-server, Origin, X-Requested-With, Content-Type, Accept, Authorization, " +
                "withCredentials, X-Nonce-Token";
        value = StringUtils.deleteWhitespace(value);
        String[] headers = value.split(",");
        return Arrays.asList(headers);
    }

    public int getAccessTokenTTL() {
        try {
            String value = getConfig().get(BASE + ".service.access-token-ttl");
            return Integer.parseInt(value);
        } catch (NullPointerException|NumberFormatException e) {
            // 10 minutes
            return 10 * 60;
        }
    }

    public int getRefreshTokenTTL() {
        try {
            String value = getConfig().get(BASE + ".service.refresh-token-ttl");
            return Integer.parseInt(value);
        } catch (NullPointerException|NumberFormatException e) {
            // 60 minutes
            return 60 * 60;
        }
    }

    public int getLiveLogLimit() {
        try {
            String value = getConfig().get(BASE + ".service.live-log-limit");
            return Integer.parseInt(value);
        } catch (NullPointerException|NumberFormatException e) {
            // 5 * 60 = 300 is used when the value is unset or not an integer.
            return 5 * 60;
        }
    }

    public String getElasticHosts() {
        return getConfig().get(BASE + ".elastic.hosts");
    }

    public boolean getInsecure() {
        String value = getConfig().get(BASE + ".elastic.insecure");
        // Only the exact lowercase "true" enables it; "TRUE", "yes" or a missing key all give
        // false.
        return "true".equals(value);
    }

    public boolean getPermissionRequired() {
        String value = getConfig().get(BASE + ".elastic.filter");
        // Same rule as getInsecure: only the exact string "true" counts.
        return "true".equals(value);
    }

    public String getJnlPath() {
        return getConfig().get(BASE + ".index.journal-path");
    }

    public long getJnlThreshold() {
        try {
            String value = getConfig().get(BASE + ".index.journal-threshold");
            return Long.parseLong(value);
        } catch (NullPointerException|NumberFormatException e) {
            // Falls back to 1000 when unset or not a long.
            return 1000;
        }
    }

    public String getLog4j2Config() {
        return getConfig().get(BASE + ".service.log");
    }

    @Override
    public void upgrade() throws IOException, HSException {
        // Nothing to upgrade
    }

    @Override
    public void save(Properties properties) throws IOException, HSException {
        // Opening the stream truncates the file, so the whole file is replaced by the given
        // properties and keys found only in the old file are lost.
        File serviceFile = Paths.get(configDir.getAbsolutePath(), SERVICE_CONFIG).toFile();
        LOGGER.info("Saving service configuration to " + serviceFile.getAbsoluteFile());
        try (FileOutputStream stream = new FileOutputStream(serviceFile)) {
            properties.store(stream, "Service secrets");
        }
    }

}
