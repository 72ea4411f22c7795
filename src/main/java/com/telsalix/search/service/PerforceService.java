package com.telsalix.search.service;

import com.telsalix.search.configuration.PerforceStatus;
import com.telsalix.search.configuration.SystemConfigurations;

/**
 * Start gate: waits until every tenant's Perforce server is reachable, then loads the tenant's
 * Perforce keys over the defaults and saves them back (keys added by a new version).
 */
public class PerforceService {

    /**
     * Blocks until the Perforce server of every tenant answers and its keys are loaded.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public static void waitFor() throws InterruptedException {
        PerforceAuthService.gate("Perforce", tenant -> {
            // Keys are upgraded only once the status check returns. A throw from either step
            // reruns both.
            PerforceStatus.ok(tenant);
            SystemConfigurations.tenant(tenant).upgrade();
        });
    }
}
