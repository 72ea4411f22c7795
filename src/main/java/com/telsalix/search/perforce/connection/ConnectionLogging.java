/*
 * A command callback that logs each P4 command as it is issued, prefixed with the connection's
 * user and current client name, and logs server messages at debug level; completion, info and
 * error lines are ignored.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.server.callback.ICommandCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionLogging implements ICommandCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionLogging.class);
    private final CloseableConnection p4;

    public ConnectionLogging(CloseableConnection p4) {
        this.p4 = p4;
    }

    @Override
    public void issuingServerCommand(int key, String commandString) {
        LOGGER.debug("[" + getUser() + "@" + getClient() + "] p4 "+ commandString);
    }

    @Override
    public void completedServerCommand(int key, long millisecsTaken) { }

    @Override
    public void receivedServerInfoLine(int key, String infoLine) {}

    @Override
    public void receivedServerErrorLine(int key, String errorLine) {}

    @Override
    public void receivedServerMessage(int key, int genericCode, int severityCode, String message) {
        LOGGER.debug("... p4 message: " + message);
    }

    private String getUser() {
        return p4.getUserName();
    }

    private String getClient() {
        // Falls back to "UNSET" when the connection has no current client, such as before any
        // workspace has been set.
        String client = "UNSET";
        IClient iclient = p4.getCurrentClient();
        if (iclient != null) {
            client = iclient.getName();
        }
        return client;
    }
}
