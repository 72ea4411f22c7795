/*
 * Verifies index-user authentication by opening the tenant's index connection. On success the
 * entry reports the configured index P4USER; any exception gives FAIL with its message.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

public class IndexUserStatus extends ServiceStatus {

    public IndexUserStatus(Tenant tenant) {
        super("p4-index", "Helix Core Index authentication");
        // Starting value only; both the success path and the catch below replace it.
        this.description = getDescription();

        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(tenant)) {
            this.status = STATUS.SUCCESS;
            this.description = "P4USER: " + SystemConfigurations.tenant(tenant).getIndexUser();
        } catch (Exception e) {
            this.status = STATUS.FAIL;
            this.description = e.getLocalizedMessage();
        }
    }
}
