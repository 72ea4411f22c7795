/*
 * Reports SUCCESS when Main says the service is ready and WARNING otherwise, never FAIL.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.Main;

/**
 * Reports whether P4Search is ready.
 *
 */
public class ReadyStatus extends ServiceStatus {

    public ReadyStatus(Tenant tenant) {
        super("ready", "P4Search Ready Status");

        if (Main.isReady()) {
            status = STATUS.SUCCESS;
            description = "P4Search is ready to index changes.";
        } else {
            // Not being ready yet is reported as a warning, not as a failure.
            status = STATUS.WARNING;
            description = "P4Search is not yet ready (please wait and do not restart).";
        }
    }

}
