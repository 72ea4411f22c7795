package com.telsalix.search.configuration;

import com.telsalix.search.exception.Message;
import com.telsalix.search.model.LicenseModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-up status of Perforce Helix Core Search license.
 */
public class LicenseStatus extends ServiceStatus {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseStatus.class);

    /**
     * States of the DAM license (merged license).
     */
    private static STATUS license = STATUS.FAIL;

    /**
     * Client model of license information.
     */
    private static LicenseModel licenseModel;

    /**
     * A capability map is checked under these two names, and DAM takes precedence over search.
     */
    private final static String DAM_PREFIX = "helix-dam";
    private final static String SEARCH_PREFIX = "helix-search";

    /**
     * Constructor.
     *
     * @param tenant tenant configuration
     */
    public LicenseStatus(Tenant tenant) {
        super("license", "Helix Core Search license");

        // The index connection is closed by try-with-resources whichever way the check ends.
        try (CloseableConnection admin = ConnectionSession.getIndexConnection(tenant)) {
            final Map<String,Object>[] resultMap = admin.execMapCmd("license", new String[]{"-u"}, null);
            licenseModel = LicenseModel.build(resultMap, 0L);
            validateLicense(licenseModel);
        } catch (Exception e) {
            // Any failure, including failure to connect, is reported as FAIL with the decoded
            // message.
            description = Message.decode(e.getLocalizedMessage());
            status = STATUS.FAIL;
        } finally {
            // The result is copied into a static field, so getState reports whichever instance was
            // constructed last.
            license = status;
        }
    }

    public static STATUS getState() {
        return license;
    }

    public static LicenseModel getLicenseModel() { return licenseModel; }

    public static void setState(STATUS status) {
        LicenseStatus.license = status;
    }

    /**
     * Validate the license information from the license-user command output.
     *
     * @param licenseModel client object containing the license model
     */
    protected void validateLicense(LicenseModel licenseModel) {
        // On an unlicensed server, a file count of zero or more only downgrades to WARNING. A
        // negative count is treated as the demo limit being exceeded.
        if (!licenseModel.isLicensed()) {
            // Unlicensed server -- likely Demo
            if (licenseModel.getFileCount() >= 0) {
                LOGGER.warn("Unlicensed server");       // This is not an error state
                description = "Unlicensed server: basic index only";
                status = STATUS.WARNING;
            } else {
                LOGGER.error("Demo exceeded limits.");
                description = "Demo exceeded limits.";
                status = STATUS.FAIL;
            }
            return;
        }

        description = "No valid Capability: basic index only";
        // set status to Warning until a valid capability is found
        status = STATUS.WARNING;

        // Only the first capability holding either name decides the status, and later ones are
        // ignored. If none match, the status stays WARNING.
        for (Map<String, Map<String, String> > map : licenseModel.getCapability()) {
            if (!map.containsKey(DAM_PREFIX) && !map.containsKey(SEARCH_PREFIX)) {
                continue;
            }
            Map<String,String> attrs = map.containsKey(DAM_PREFIX) ? map.get(DAM_PREFIX) : map.get(SEARCH_PREFIX);
            String expire = attrs.get("licenseExpires");
            // Perpetual license has "".
            if (StringUtils.isEmpty(expire)) {
                description = "License valid (perpetual).";
                status = STATUS.SUCCESS;
            } else if (checkTimeRemaining(expire)) {
                description = "License valid.";
                status = STATUS.SUCCESS;
            } else {
                description = "License has expired.";
                status = STATUS.FAIL;
            }
            return;
        }
    }

    /**
     * Check license time remaining (seconds since epoch).
     *
     * @param expire The license "expires" field (seconds since epoch)
     * @return true if expires duration remains
     */
    private boolean checkTimeRemaining(String expire) {
        try {
            // Converts seconds to milliseconds. For example, "1700000000" becomes 1700000000000
            // and is compared to the current time. An unparseable value counts as expired.
            long license = Long.parseLong(expire) * 1000L;
            long now = new Date().getTime();
            return license > now;
        } catch (NumberFormatException exc) {
            return false;
        }
    }
}
