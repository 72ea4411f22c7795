package com.telsalix.search.service;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start gate: waits until the service user of every tenant is authenticated with Perforce.
 */
public class PerforceAuthService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerforceAuthService.class);

    /** A start check for one tenant; throws while the tenant is not ready. */
    public interface Check {
        /**
         * Any exception means not ready; gate catches it and retries.
         */
        void run(Tenant tenant) throws Exception;
    }

    /**
     * Blocks until the service user's ticket of every tenant is accepted ({@code login -s}).
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public static void waitFor() throws InterruptedException {
        gate("Perforce authentication", tenant -> {
            // The connection is closed after each attempt, so retries leave no connections open.
            try (CloseableConnection p4 = ConnectionSession.getLocalConnection(tenant)) {
                // The result is unused; only whether the call throws matters.
                p4.getLoginStatus();
            }
        });
    }

    /**
     * Runs the check for every tenant, repeating it every {@code service.startup-retry} ms until it passes.
     *
     * @param name  gate name for the log
     * @param check the tenant check
     * @throws InterruptedException if interrupted while waiting
     */
    public static void gate(String name, Check check) throws InterruptedException {
        long retry = SystemConfigurations.service().getSetupRetryInterval();
        // Tenants are checked in turn with no attempt limit, so a tenant that never passes blocks
        // every later one.
        for (Tenant tenant : SystemConfigurations.getTenantList()) {
            while (true) {
                try {
                    check.run(tenant);
                    LOGGER.info(name + " ready for tenant: " + tenant);
                    break;
                } catch (Exception e) {
                    LOGGER.warn(name + " not ready for tenant " + tenant + ": " + e.getLocalizedMessage()
                            + "; retrying in " + retry + " ms");
                    // The interval is read once per gate call, and a negative value makes this
                    // throw IllegalArgumentException. An interrupt here is the only way out early.
                    Thread.sleep(retry);
                }
            }
        }
    }
}
