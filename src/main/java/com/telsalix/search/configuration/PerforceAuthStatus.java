/*
 * Checks that a connection for the tenant's service user can be opened, and records SUCCESS with
 * the user name or FAIL with the error message. The static ok method runs the same check for
 * callers that need an exception instead of a status.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

/**
 * Reports status of HS configuration.
 *
 */
public class PerforceAuthStatus extends ServiceStatus {

    public PerforceAuthStatus(Tenant tenant) {
        super("p4-auth", "Helix Core Service authentication");
        // Starts from the inherited description so a value is set before the connection attempt.
        description = getDescription();
        try (CloseableConnection p4 = ConnectionSession.getLocalConnection(tenant)) {
            // Opening the connection is the whole test; it is closed when the try block ends.
            status = STATUS.SUCCESS;
            description = "P4USER: " + SystemConfigurations.tenant(tenant).getServiceUser();
        } catch (Exception e) {
            status = STATUS.FAIL;
            description = e.getLocalizedMessage();
        }
    }

    public static boolean ok(Tenant tenant) throws HSResourceException {
        PerforceAuthStatus service = new PerforceAuthStatus(tenant);
        if (service.status != STATUS.SUCCESS) {
            // The message key and the failure text are joined with a caret.
            throw new HSResourceException("hs.unavailable^" + service.description);
        }
        return true;
    }

}
