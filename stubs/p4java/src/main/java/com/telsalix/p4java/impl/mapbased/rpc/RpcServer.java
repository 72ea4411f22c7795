// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.rpc;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.server.IServer;

import java.nio.file.Paths;

/** Base of the server connections: client-side files and the current client. */
public abstract class RpcServer implements IServer {

    /** @return the P4TRUST file (P4TRUST variable, else ~/.p4trust). */
    public String getTrustFilePath() {
        return userFile("P4TRUST", ".p4trust");
    }

    /** @return the P4TICKETS file (P4TICKETS variable, else ~/.p4tickets). */
    public String getTicketsFilePath() {
        return userFile("P4TICKETS", ".p4tickets");
    }

    public abstract IClient getCurrentClient();

    private static String userFile(String variable, String name) {
        String value = System.getenv(variable);
        return value != null ? value : Paths.get(System.getProperty("user.home"), name).toString();
    }
}
