/*
 * Migrates a legacy properties-style configuration at construction time. The superclass loads the
 * file, a backup copy tagged with the build version is written beside it, and the key map from
 * getConfig is edited in place by a chain of version-gated steps picked by comparing the stored
 * version with fixed thresholds. After the version key is updated, secret entries are collected
 * and save deletes the legacy file, retargets the tenant file to default.config.properties in the
 * same directory and delegates to the superclass. Finally P4SearchConfiguration.build receives
 * that directory and the migrated map, and the tenant ID stays fixed to "default".
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyConfiguration extends TenantConfiguration {
    private final static Logger LOGGER = LoggerFactory.getLogger(LegacyConfiguration.class);

    /**
     * Constructor.
     *
     * @param legacyFile legacy configuration File object
     * @throws IOException       if reading from legacy file failed
     * @throws HSException       if migrating legacy file failed
     */
    public LegacyConfiguration(File legacyFile) throws IOException, HSException {
        super(legacyFile);
        // Migration runs inside the constructor, so creating this object copies, deletes and
        // writes files on disk. Any IOException or HSException from migrate escapes the
        // constructor, and no instance is returned.
        migrate();          // creates new configuration file
    }

    @Override
    public void save(Properties secrets) throws IOException, HSException {
        // The legacy file is deleted before anything new is written. If the delete fails, an
        // HSException is thrown and the tenant file is left unchanged. Between the delete and
        // super.save, the backup made in migrate is the only copy of the original contents.
        LOGGER.info("Remove legacy config file {}", getTenantFile());
        if (!getTenantFile().delete()) {
            throw new HSException("Unable to delete legacy config: " + getTenantFile());
        }
        // The replacement file sits in the legacy file's directory and is stored as an absolute
        // path, so later getTenantFile calls resolve to that directory. This includes the
        // getParentFile in migrate's final step.
        File defaultFile = new File(getTenantFile().getParentFile(), "default.config.properties");
        setTenantFile(defaultFile.getAbsoluteFile());
        super.save(secrets);
    }

    /**
     * Returns the version recorded in the file; migrate compares it against each threshold before
     * overwriting this key with the build version.
     */
    public String getConfigurationVersion() {
        return getConfig().get("com.telsalix.p4search.service.version");
    }

    @Override
    public void upgrade() throws IOException, HSException {
        // The constructor has already migrated, so upgrade only passes the current map to
        // savePerforceKeys.
        savePerforceKeys(getConfig());
    }

    @Override
    public String getTenantID() {
        // Always the fixed ID "default", the same name used for the file written by save and for
        // the tenant-id default added in the 2026.1 step.
        return "default";
    }

    /**
     * Migrate the legacy configuration keys to the current version and save them.
     *
     * @throws IOException if copying configuration file to new name fails
     * @throws HSException if saving the migrated configuration fails
     */
    private void migrate() throws IOException, HSException {
        String version = SystemConfigurations.getBuildVersion();
        File srcFile = getTenantFile();
        // The backup name appends ".pre." and the build version to the canonical source path. For
        // example, with build version 2025.6 a file search.properties gets a sibling
        // search.properties.pre.2025.6.
        File destFile = new File(srcFile.getCanonicalPath() + ".pre." + version);
        FileUtils.copyFile(srcFile, destFile);
        String current = getConfigurationVersion();
        // ComparableVersion compares segment by segment numerically, so 2021.10 is newer than
        // 2021.4 and 2024.4 is older than 2024.4.2. Each block below runs only when the stored
        // version is strictly older than its threshold, so the blocks are cumulative and run in
        // ascending order. For example, a file at 2023.4 skips every block up to and including
        // 2023.4 and runs all from 2023.5 on.
        ComparableVersion curVer = new ComparableVersion(current);

        LOGGER.info("Upgrading Configuration: {} -> {}", current, version);
        // keys is edited in place and is the map later handed to build; renameProperties and
        // pickSecretsFromKeys also obtain the map through getConfig.
        Map<String, String> keys = getConfig();

        if (curVer.compareTo(new ComparableVersion("2021.2")) < 0) {
            // Removed in 2021.2
            keys.remove("com.telsalix.p4search.demo");
            // The timeout is written from the getter's value, so it becomes an explicit entry
            // instead of staying absent.
            keys.put("com.telsalix.p4search.timeout", String.valueOf(getParseTimeout()));
            keys.remove("com.telsalix.p4search.index.tag");
        }
        // Within this step the obsolete key is dropped and renames are applied before the index
        // credentials are checked, so those checks run after old key names have moved to new ones.
        if (curVer.compareTo(new ComparableVersion("2021.4")) < 0) {
            // Removed in 2021.4
            keys.remove("com.telsalix.p4search.security.required");
            // Rename changed keys
            renameProperties();
            // Default index credentials to the service credentials
            if (StringUtils.isEmpty(getIndexUser())) {
                // An empty or missing index user falls back to the service user. defaultString
                // turns a null service user into an empty string, so no null value is stored; the
                // ticket below follows the same rule.
                keys.put("com.telsalix.p4search.core.index.p4user", StringUtils.defaultString(getServiceUser()));
            }
            if (StringUtils.isEmpty(getIndexTicket())) {
                keys.put("com.telsalix.p4search.core.index.p4ticket", StringUtils.defaultString(getServiceTicket()));
            }
            // Added in 2021.4
            keys.put("com.telsalix.p4search.index.tags", "");

            // From here on, most defaults are guarded by containsKey so a value the user already
            // set is kept. Unguarded puts, such as the empty index.tags just above, overwrite
            // whatever was there.
            if (!keys.containsKey("com.telsalix.p4search.index.thumbnail")) {
                keys.put("com.telsalix.p4search.index.thumbnail", String.valueOf(true));
            }
        }
        if (curVer.compareTo(new ComparableVersion("2022.1")) < 0) {
            // These four entries are written unconditionally from the getters' current values.
            // Only host and key pass through defaultString, so a null from either becomes an empty
            // string.
            keys.put("com.telsalix.p4search.auto-detect.model", getAutoDetectModel());
            keys.put("com.telsalix.p4search.auto-detect.host", StringUtils.defaultString(getAutoDetectHost()));
            keys.put("com.telsalix.p4search.auto-detect.lang", getAutoDetectLang());
            keys.put("com.telsalix.p4search.auto-detect.key", StringUtils.defaultString(getAutoDetectKey()));
        }
        if (curVer.compareTo(new ComparableVersion("2022.2")) < 0) {
            // Numeric values are stored as their String.valueOf text; for example, a double 0.5
            // would be stored as "0.5".
            keys.put("com.telsalix.p4search.auto-detect.threshold", String.valueOf(getAutoThreshold()));
            keys.put("com.telsalix.p4search.auto-detect.best", String.valueOf(getAutoBest()));
            keys.put("com.telsalix.p4search.index.preview-size", String.valueOf(getPreviewSize()));
        }
        if (curVer.compareTo(new ComparableVersion("2022.3")) < 0) {
            keys.put("com.telsalix.p4search.auto-ocr.model", getOcrModel());
            if (!keys.containsKey("com.telsalix.p4search.index.tesseract")) {
                keys.put("com.telsalix.p4search.index.tesseract", String.valueOf(false));
            }
            if (!keys.containsKey("com.telsalix.p4search.index.preview-ext")) {
                keys.put("com.telsalix.p4search.index.preview-ext", "jpg");
            }
        }
        if (curVer.compareTo(new ComparableVersion("2023.1")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.core.extension.auto-update")) {
                keys.put("com.telsalix.p4search.core.extension.auto-update", String.valueOf(true));
            }
            if (!keys.containsKey("com.telsalix.p4search.auto-detect.service")) {
                keys.put("com.telsalix.p4search.auto-detect.service", "");
            }
        }
        if (curVer.compareTo(new ComparableVersion("2023.2")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.auto-speech.model")) {
                keys.put("com.telsalix.p4search.auto-speech.model", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.auto-speech.host")) {
                keys.put("com.telsalix.p4search.auto-speech.host", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.auto-speech.lang")) {
                keys.put("com.telsalix.p4search.auto-speech.lang", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.auto-speech.key")) {
                keys.put("com.telsalix.p4search.auto-speech.key", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.auto-speech.threshold")) {
                keys.put("com.telsalix.p4search.auto-speech.threshold", "");
            }
        }
        if (curVer.compareTo(new ComparableVersion("2023.4")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.auto-speech.short-audio")) {
                // 60d is stored as "60.0", not "60".
                keys.put("com.telsalix.p4search.auto-speech.short-audio", String.valueOf(60d));
            }
        }
        if (curVer.compareTo(new ComparableVersion("2023.5")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.service.live-log-limit")) {
                // Integer defaults are stored as decimal text, e.g. "300" here and "1200" for the
                // speech timeout below.
                keys.put("com.telsalix.p4search.service.live-log-limit", String.valueOf(300));
            }
            if (!keys.containsKey("com.telsalix.p4search.auto-speech.bucket")) {
                keys.put("com.telsalix.p4search.auto-speech.bucket", "p4search");
            }
            if (!keys.containsKey("com.telsalix.p4search.auto-speech.timeout")) {
                keys.put("com.telsalix.p4search.auto-speech.timeout", String.valueOf(1200));
            }
            if (!keys.containsKey("com.telsalix.p4search.elastic.insecure")) {
                keys.put("com.telsalix.p4search.elastic.insecure", String.valueOf(true));
            }
            if (!keys.containsKey("com.telsalix.p4search.service.truststore")) {
                keys.put("com.telsalix.p4search.service.truststore", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.service.trustpass")) {
                keys.put("com.telsalix.p4search.service.trustpass", "");
            }
        }
        if (curVer.compareTo(new ComparableVersion("2024.1")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.render.service")) {
                keys.put("com.telsalix.p4search.render.service", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.render.host")) {
                keys.put("com.telsalix.p4search.render.host", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.render.key")) {
                keys.put("com.telsalix.p4search.render.key", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.service.global-rate-limit")) {
                keys.put("com.telsalix.p4search.service.global-rate-limit", String.valueOf(600));
            }
            if (!keys.containsKey("com.telsalix.p4search.service.login-rate-limit")) {
                keys.put("com.telsalix.p4search.service.login-rate-limit", String.valueOf(5));
            }
            if (!keys.containsKey("com.telsalix.p4search.render.model")) {
                keys.put("com.telsalix.p4search.render.model", "GLB");
            }
            if (!keys.containsKey("com.telsalix.p4search.service.access-token-ttl")) {
                keys.put("com.telsalix.p4search.service.access-token-ttl", String.valueOf(600));
            }
            if (!keys.containsKey("com.telsalix.p4search.service.refresh-token-ttl")) {
                keys.put("com.telsalix.p4search.service.refresh-token-ttl", String.valueOf(3600));
            }
        }
        if (curVer.compareTo(new ComparableVersion("2024.3")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.index.journal-path")) {
                keys.put("com.telsalix.p4search.index.journal-path", "./jnl");
            }
            if (!keys.containsKey("com.telsalix.p4search.index.journal-threshold")) {
                // 1000L is written as "1000"; the L suffix does not appear in the text.
                keys.put("com.telsalix.p4search.index.journal-threshold", String.valueOf(1000L));
            }
        }
        if (curVer.compareTo(new ComparableVersion("2024.4")) < 0) {
            // Removed in 2024.4
            keys.remove("com.telsalix.p4search.core.anonymous.p4user");
            keys.remove("com.telsalix.p4search.core.anonymous.p4ticket");
            if (!keys.containsKey("com.telsalix.p4search.service.nonce")) {
                keys.put("com.telsalix.p4search.service.nonce", String.valueOf(false));
            }
            // Add dam_custom
            String indexTags = keys.get("com.telsalix.p4search.index.tags");
            // contains is a substring test, so any tag list mentioning dam qualifies. For example,
            // "images,dam" becomes "images,dam,dam_custom", while an empty list, as set in the
            // 2021.4 step, is left unchanged.
            if (indexTags.contains("dam") && !indexTags.contains("dam_custom")) {
                indexTags += ",dam_custom";
                keys.put("com.telsalix.p4search.index.tags", indexTags);
            }
        }
        // This is a patch-level threshold: a stored version of 2024.4 runs this step, while
        // 2024.4.2 or later does not. Only an origin of exactly "*" is cleared to empty; any other
        // origin is kept.
        if (curVer.compareTo(new ComparableVersion("2024.4.2")) < 0) {
            // Reset "*" value of the allowed origin
            if (keys.containsKey("com.telsalix.p4search.service.access-control-allow-origin") &&
                    "*".equals(keys.get("com.telsalix.p4search.service.access-control-allow-origin"))) {
                keys.put("com.telsalix.p4search.service.access-control-allow-origin", "");
            }
        }
        if (curVer.compareTo(new ComparableVersion("2025.1")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.core.maxfilesize")) {
                // 1073741824 is 1024*1024*1024 (2^30), applied only when the key is absent.
                keys.put("com.telsalix.p4search.core.maxfilesize", String.valueOf(1073741824L));
            }
        }
        if (curVer.compareTo(new ComparableVersion("2025.2")) < 0) {
            // Add dam_scene_stats
            String indexTags = keys.get("com.telsalix.p4search.index.tags");
            // Same substring rule as the dam_custom step; for example, "dam,dam_custom" becomes
            // "dam,dam_custom,dam_scene_stats".
            if (indexTags.contains("dam") && !indexTags.contains("dam_scene_stats")) {
                indexTags += ",dam_scene_stats";
                keys.put("com.telsalix.p4search.index.tags", indexTags);
            }
        }
        if (curVer.compareTo(new ComparableVersion("2025.3")) < 0) {
            // Removed in 2025.3
            keys.remove("com.telsalix.p4search.index.tags");
            if (!keys.containsKey("com.telsalix.p4search.service.default-dsl-query")) {
                keys.put("com.telsalix.p4search.service.default-dsl-query", "+date: pastMonth");
            }
        }

        if (curVer.compareTo(new ComparableVersion("2025.4")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.index.content")) {
                keys.put("com.telsalix.p4search.index.content", String.valueOf(true));
            }
            if (!keys.containsKey("com.telsalix.p4search.index.ribbon")) {
                keys.put("com.telsalix.p4search.index.ribbon", String.valueOf(false));
            }
        }
        if (curVer.compareTo(new ComparableVersion("2025.5")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.index.ribbon-sprites")) {
                keys.put("com.telsalix.p4search.index.ribbon-sprites", String.valueOf(32));
            }
            // The cap is checked after a missing value has been defaulted to 32. A stored 100 is
            // logged and replaced with "64", while 64 or less is left as is.
            if (getRibbonSprites() > 64) {
                LOGGER.warn("Limiting com.telsalix.p4search.index.ribbon-sprites to maximum of 64 from {}",
                        getRibbonSprites());
                // Limit this to 64
                keys.put("com.telsalix.p4search.index.ribbon-sprites", String.valueOf(64));
            }

            // This is forced to true unconditionally, overriding a false stored by the user or by
            // the 2025.4 step. For example, a 2025.3 file without the key first gets false there,
            // then true here.
            keys.put("com.telsalix.p4search.index.ribbon", String.valueOf(true));
        }
        if (curVer.compareTo(new ComparableVersion("2025.6")) < 0) {
            if (!keys.containsKey("com.telsalix.p4search.auto-detect.query")) {
                keys.put("com.telsalix.p4search.auto-detect.query", "");
            }
            if (!keys.containsKey("com.telsalix.p4search.auto-detect.accept-usage-key")) {
                // Only the four listed auto-detect models get "legacy", and every other model name
                // gets an empty string. An existing value is never replaced, because of the
                // containsKey guard.
                switch (getAutoDetectModel()) {
                    case "AzureTagsModel":
                    case "AzureObjectsModel":
                    case "GoogleLabelModel":
                    case "RekognitionLabelsModel": {
                        keys.put("com.telsalix.p4search.auto-detect.accept-usage-key", "legacy");
                        break;
                    }
                    default: {
                        keys.put("com.telsalix.p4search.auto-detect.accept-usage-key", "");
                        break;
                    }
                }
            }
        }
        if (curVer.compareTo(new ComparableVersion("2026.1")) < 0) {
            // Removed in 2026.1
            keys.remove("com.telsalix.p4search.service.product");
            keys.remove("com.telsalix.p4search.service.location");
            if (!keys.containsKey("com.telsalix.p4search.service.tenant-id")) {
                keys.put("com.telsalix.p4search.service.tenant-id", "default");
            }
        }

        // The version is written only after every step. A file saved here therefore carries the
        // build version, and a later migration of it skips each step whose threshold is not newer.
        keys.put("com.telsalix.p4search.service.version", version);
        // Secrets are picked after all edits, so renamed and defaulted keys are considered. save
        // is this class's override, so it deletes the legacy file first.
        Properties secrets = pickSecretsFromKeys();
        save(secrets);
        // getTenantFile now points at default.config.properties, so its parent is the legacy
        // file's directory. build receives the full map, secret entries included.
        P4SearchConfiguration.build(getTenantFile().getParentFile(), keys);
    }

    /**
     * Rename properties between names in the configuration file.
     *
     * @throws IOException if reading mapping file fails
     */
    private void renameProperties() throws IOException {
        LOGGER.info("Going to rename properties...");
        final ClassLoader loader = LegacyConfiguration.class.getClassLoader();
        final Properties renameProperties = new Properties();
        // The mapping comes from the classpath resource config.rename.properties, whose entries
        // read newName=oldName. try-with-resources closes the stream once it is loaded.
        try (InputStream stream = loader.getResourceAsStream("config.rename.properties")) {
            renameProperties.load(stream);
        }
        final Enumeration<?> newKeys = renameProperties.propertyNames();
        final Map<String, String> keys = getConfig();

        // For each mapping: if the new key exists, its value wins and the old key is removed; if
        // only a non-empty old key exists, its value moves to the new key; otherwise nothing
        // changes. For example, with a.new=a.old and config {a.old=x}, the result is {a.new=x}.
        while (newKeys.hasMoreElements()) {
            String key = (String) newKeys.nextElement();
            String oldKey = renameProperties.getProperty(key);
            if (keys.containsKey(key)) {
                // if both old and new keys are present, remove old one
                if (keys.containsKey(oldKey)) {
                    keys.remove(oldKey);
                }
            }
            else if (!StringUtils.isEmpty(oldKey) && keys.containsKey(oldKey)) {
                // Not present with new name, so rename
                String value = keys.get(oldKey);
                keys.remove(oldKey);
                keys.put(key, value);
            }
        }
    }

    /**
     * Pick the secret keys from the legacy properties.
     * @return properties holding the secret keys
     */
    private Properties pickSecretsFromKeys() throws IOException {
        Properties secrets = new Properties();
        Map<String, String> keys = getConfig();

        // Entries are copied, not removed, so secret keys also stay in the configuration map. The
        // result is empty when isSecretProperty matches no key.
        for (String key : keys.keySet()) {
            if (isSecretProperty(key)) {
                String value = keys.get(key);
                secrets.put(key, value);
            }
        }

        return secrets;
    }
}
