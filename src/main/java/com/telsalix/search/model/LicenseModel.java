package com.telsalix.search.model;

import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licence state of the Perforce server, parsed from the output of {@code p4 license -u}: whether it is
 * licensed, the counts in use against the limits, and the licensed capabilities (maps holding a
 * {@code capability} field; their other fields, e.g. {@code licenseExpires}, are its attributes).
 */
public class LicenseModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseModel.class);

    private boolean licensed;
    private long fileCount;
    private int userCount;
    private final List<Map<String, Map<String, String>>> capability = new ArrayList<>();

    /**
     * @param licenseUOutput   result maps of {@code p4 license -u}
     * @param defaultFileCount file count to assume when the output gives none
     * @return the licence state
     * @throws RequestException if the output is an error
     */
    public static LicenseModel build(Map<String, Object>[] licenseUOutput, long defaultFileCount)
            throws RequestException {
        LicenseModel model = new LicenseModel();
        // Kept unless a result map gives a readable fileCount; if several maps do, the last one
        // wins.
        model.fileCount = defaultFileCount;
        boolean overLimit = false;
        for (Map<String, Object> map : licenseUOutput) {
            // An error map throws before anything is read from it.
            ResultMapParser.handleErrorStr(map);
            if (map.containsKey("capability")) {
                Map<String, String> attributes = new HashMap<>();
                map.forEach((k, v) -> attributes.put(k, String.valueOf(v)));
                // Keyed by capability name, e.g. {capability=X, licenseExpires=123} becomes
                // {X={licenseExpires=123}}. Every value is turned into a string.
                model.capability.add(Map.of(attributes.remove("capability"), attributes));
                continue;
            }
            // Once any map says "yes", later maps cannot clear it.
            model.licensed |= "yes".equals(map.get("isLicensed"));
            model.fileCount = count(map, "fileCount", model.fileCount);
            model.userCount = (int) count(map, "userCount", model.userCount);
            for (String item : new String[]{"file", "user", "client", "repo"}) {
                // A missing or "unlimited" count reads as 0 and such a limit as Long.MAX_VALUE, so
                // only a real count above a real limit counts, e.g. fileCount 1200 over fileLimit
                // 1000.
                overLimit |= count(map, item + "Count", 0) > count(map, item + "Limit", Long.MAX_VALUE);
            }
        }
        if (!model.licensed && overLimit) {
            LOGGER.warn("Unlicensed server over its limits.");
            // -1 is the over-limit marker that getFileCount documents.
            model.fileCount = -1;
        }
        return model;
    }

    private static long count(Map<String, Object> map, String key, long otherwise) {
        Object value = map.get(key);
        try {
            // A null, "unlimited" or non-numeric value all fall back to the given default.
            return value == null || "unlimited".equals(value) ? otherwise : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    public boolean isLicensed() {
        return licensed;
    }

    /**
     * @return files in use, or -1 when an unlicensed server is over one of its limits
     */
    public long getFileCount() {
        return fileCount;
    }

    public int getUserCount() {
        return userCount;
    }

    public List<Map<String, Map<String, String>>> getCapability() {
        // The model's own list is returned, so a caller's changes change the model.
        return capability;
    }
}
