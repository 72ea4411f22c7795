/*
 * Checks the external URL by opening the tenant's index connection and pinging through it. A 200
 * code gives SUCCESS, any other code gives FAIL with the returned message, and an exception gives
 * FAIL with its message.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.model.StatusModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;

public class ExternalUrlStatus extends ServiceStatus {

    public ExternalUrlStatus(Tenant tenant) {
        super("url-status", "Helix Search External Url");
        // FAIL is the default, so every path that does not reach the 200 branch stays failed;
        // try-with-resources closes the connection.
        this.status = STATUS.FAIL;
        this.description = "Url not tested.";
        try (CloseableConnection admin = ConnectionSession.getIndexConnection(tenant)) {
            StatusModel statusModel = P4JavaHelper.ping(admin);
            if (statusModel.getCode() == 200) {
                this.status = STATUS.SUCCESS;
                this.description = "External url verified.";
            } else {
                this.description = statusModel.getMessage();
            }
        } catch (Exception e) {
            this.status = STATUS.FAIL;
            this.description = e.getLocalizedMessage();
        }
    }
}
