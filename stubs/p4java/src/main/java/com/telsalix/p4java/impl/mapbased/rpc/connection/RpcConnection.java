// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.rpc.connection;

/** Address of an RPC connection. */
public class RpcConnection {
    private final String hostName;
    private final int hostPort;
    private final boolean secure;

    public RpcConnection(String hostName, int hostPort, boolean secure) {
        this.hostName = hostName;
        this.hostPort = hostPort;
        this.secure = secure;
    }

    public String getHostName() {
        return hostName;
    }

    public int getHostPort() {
        return hostPort;
    }

    public boolean isSecure() {
        return secure;
    }
}
