/*
 * Tests whether a connection from ConnectionFactory for the tenant is open and connected, marking
 * SUCCESS with the P4PORT or FAIL otherwise. Unlike the auth checks, a failure keeps the default
 * description and only logs the exception. The static ok method raises hs.noP4 on failure.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports status of HS configuration.
 *
 */
public class PerforceStatus extends ServiceStatus {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerforceStatus.class);
    public PerforceStatus(Tenant tenant) {
        super("p4-status", "Helix Core server connection");
        description = getDescription();
        try (CloseableConnection p4 = ConnectionFactory.getLocalConnection(tenant)) {
            // A null connection or one that isn't connected falls through to the FAIL assignment
            // below.
            if (p4 != null && p4.isConnected()) {
                status = STATUS.SUCCESS;
                description = "P4PORT: " + SystemConfigurations.tenant(tenant).getP4Port();
                // Returning here is what skips the FAIL assignment; every other path, including an
                // exception, reaches it.
                return;
            }
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
        }
        status = STATUS.FAIL;
    }

    public static boolean ok(Tenant tenant) throws HSResourceException {
        PerforceStatus service = new PerforceStatus(tenant);
        if (service.status != STATUS.SUCCESS) {
            throw new HSResourceException("hs.noP4");
        }
        return true;
    }
}
