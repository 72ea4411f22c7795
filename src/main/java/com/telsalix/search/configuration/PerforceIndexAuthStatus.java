/*
 * Follows the same pattern as the service-user check but opens the index user's connection, and
 * success also needs getLoginStatus to return without throwing. The static ok method turns a
 * failed check into an HSResourceException.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

/**
 * Reports status of HS configuration.
 *
 */
public class PerforceIndexAuthStatus extends ServiceStatus {

    public PerforceIndexAuthStatus(Tenant tenant) {
        super("p4-index-auth", "Helix Core Index authentication");
        description = getDescription();
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant)) {
            // The return value is ignored; the call only matters for the exception it throws when
            // the index login isn't valid.
            p4.getLoginStatus();
            status = STATUS.SUCCESS;
            description = "P4USER: " + SystemConfigurations.tenant(tenant).getIndexUser();
        } catch (Exception e) {
            status = STATUS.FAIL;
            // On failure the description is replaced by the error text, so callers see the cause.
            description = e.getLocalizedMessage();
        }
    }

    public static boolean ok(Tenant tenant) throws HSResourceException {
        PerforceIndexAuthStatus service = new PerforceIndexAuthStatus(tenant);
        if (service.status != STATUS.SUCCESS) {
            throw new HSResourceException("hs.unavailable^" + service.description);
        }
        return true;
    }

}
