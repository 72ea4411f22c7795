/*
 * Keeps one process-wide instance, built lazily by getInstance, that maps each Tenant to its
 * configuration and holds the shared service configuration. The config directory is the parent of
 * the file named by the com.telsalix.search.config system property, then by the environment
 * variable of the same name, else the working directory. A config.properties there, restored from
 * a .rpmsave if needed, makes a single legacy tenant and skips tenant files; otherwise each
 * *.config.properties file adds one tenant. Static helpers resolve tenants from a request or a
 * Tenant value and end the process when the configuration can't be built.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.Main;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ValidateParams;

import io.javalin.http.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A helper class that manages the p4search application configuration file.
 */
public class SystemConfigurations {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemConfigurations.class);
    private static final String LEGACY_CONFIG = "config.properties";
    public static final String HS_PREFIX = "p4search";
    public static final String DEFAULT_TENANT = "default";

    /**
     * Created on the first getInstance call; getInstance is synchronized, so only one build runs
     * at a time.
     */
    private static SystemConfigurations instance;
    private final P4SearchConfiguration service;
    private final Map<Tenant, TenantConfiguration> tenants;

    public static synchronized SystemConfigurations getInstance() throws HSException {
        if (instance == null) {
            instance = new SystemConfigurations();
        }
        return instance;
    }

    /**
     * Drops the cached instance so the next getInstance rereads everything from disk.
     */
    public static synchronized void _reset() {
        instance = null;
    }

    public static synchronized TenantConfiguration tenant(Context ctx) throws HSException {
        // An unknown tenant ID is rejected here, whereas tenant(Tenant) returns null for one not
        // in the map.
        Tenant tenant = ValidateParams.getTenant(ctx);
        if (!hasTenant(tenant.getTenantID())) {
            throw new HSException("Unknown tenant: "+tenant.getTenantID());
        }
        // Get configuration for tenant.
        return getInstance().getTenantMap().get(tenant);
    }

    public static synchronized TenantConfiguration tenant(Tenant tenant) throws HSException {
        // Returns null for a tenant not in the map, as HashMap.get does.
        return getInstance().getTenantMap().get(tenant);
    }

    public static boolean hasTenant(String tenantID) {
        // Builds a fresh Tenant, so the lookup relies on Tenant equality rather than identity.
        Tenant tenant = new Tenant(tenantID);
        return getTenantList().contains(tenant);
    }

    public static Set<Tenant> getTenantList() {
        try {
            return getInstance().getTenantMap().keySet();
        } catch (HSException e) {
            LOGGER.error("Error getting tenant list", e);
            LOGGER.warn("Terminating");
            // A failed configuration load ends the process with status -1; the return only
            // satisfies the compiler.
            System.exit(-1);
            return null;
        }
    }

    public static synchronized P4SearchConfiguration service() {
        try {
            return getInstance().getService();
        } catch (HSException e) {
            LOGGER.error("Error getting p4search configuration", e);
            LOGGER.warn("Terminating");
            System.exit(-1);
            return null;
        }
    }

    public static String getBuildVersion() {
        Package pkg = Main.class.getPackage();
        // Read from the manifest of Main's package; "unspecified" when the manifest gives none, as
        // when running from unpacked classes.
        String version = pkg.getSpecificationVersion();
        return (version == null) ? "unspecified" : version;
    }

    private SystemConfigurations() throws HSException {
        this.tenants = new HashMap<>();
        try {
            // set or default path
            String configFileProperty = System.getProperty("com.telsalix.search.config");
            // set or default environment
            if (configFileProperty == null) {
                configFileProperty = System.getenv("com.telsalix.search.config");
            }

            // fallback to the relative path
            Path configDirPath = configFileProperty == null ? Paths.get(".") : Paths.get(configFileProperty).toAbsolutePath().getParent();
            Path legacyPath = configDirPath.resolve(LEGACY_CONFIG);

            File configDir = configDirPath.toFile();
            File legacyFile = legacyPath.toFile();

            // try for a .rpmsave if no config exists
            rpmRename(legacyFile);

            // check for legacy p4search/config.properties
            if (legacyFile.exists()) {
                LOGGER.info("Legacy config file found: " + legacyFile);
                LegacyConfiguration legacyConfig = new LegacyConfiguration(legacyFile);
                LOGGER.info("Loaded upgraded configuration for tenant: " + legacyConfig.getTenant().getTenantID());
                this.tenants.put(legacyConfig.getTenant(), legacyConfig);
                LOGGER.warn("Configuration file was generated with an older version of p4search");
                this.service = new P4SearchConfiguration(configDir);
                // Returning skips the tenant-file scan, so with a legacy file present exactly one
                // tenant is loaded.
                return;
            }

            // check for tenant/*.config.properties
            File[] tenantFiles = configDir.listFiles((dir, name) -> name.endsWith(".config.properties"));
            // listFiles returns null when the directory is missing or can't be listed, which
            // becomes an empty list here.
            List<File> files = new ArrayList<>(List.of(Objects.requireNonNullElse(tenantFiles, new File[0])));

            // load all the available tenants
            for (File f : files) {
                LOGGER.info("Tenant config file found: " + f.getAbsolutePath());
                TenantConfiguration tenantConfig = new TenantConfiguration(f.getAbsoluteFile());
                // Two files for the same tenant leave only the last one read in the map.
                this.tenants.put(tenantConfig.getTenant(), tenantConfig);
                LOGGER.info("Loaded configuration for tenant: " + tenantConfig.getTenant().getTenantID());
            }

            // check for service.properties
            this.service = new P4SearchConfiguration(configDir);
        } catch (IOException e) {
            LOGGER.error("Error loading system configurations", e);
            throw new HSException(e);
        }
    }

    public P4SearchConfiguration getService() {
        return service;
    }

    private Map<Tenant, TenantConfiguration> getTenantMap() {
        return tenants;
    }

    private static void rpmRename(File legacyFile) {
        String legacyPath = legacyFile.getParentFile().getAbsoluteFile().toString();
        File rpmFile = new File(legacyPath, LEGACY_CONFIG + ".rpmsave");
        // Renames only when config.properties is absent, so an existing file is never replaced.
        if (!legacyFile.exists() && rpmFile.exists()) {
            LOGGER.info(LEGACY_CONFIG + ".rpmsave found. Renaming to " + LEGACY_CONFIG + "...");
            rpmFile.renameTo(legacyFile);
        }
    }
}
