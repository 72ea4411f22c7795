// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.server;

import com.telsalix.p4java.server.IServerAddress;

/**
 * Parses {@code <scheme>://host:port} or, for rsh, {@code p4jrshnts://<command>}; split by hand because the
 * rsh command holds spaces. An rsh address has host "localhost" and port 0. Bad ports give -1; unknown
 * schemes a null protocol.
 */
public class ServerAddressBuilder {
    private final String uri;

    public ServerAddressBuilder(String uri) {
        this.uri = uri;
    }

    public IServerAddress build() {
        int sep = uri.indexOf("://");
        String scheme = sep < 0 ? "" : uri.substring(0, sep);
        String rest = uri.substring(sep + 3);
        IServerAddress.Protocol protocol = null;
        for (IServerAddress.Protocol p : IServerAddress.Protocol.values()) {
            protocol = p.toString().equals(scheme) ? p : protocol;
        }
        if (protocol == IServerAddress.Protocol.P4JRSHNTS) {
            return new Address(protocol, "localhost", 0, rest);
        }
        int colon = rest.lastIndexOf(':');
        String host = colon < 0 ? "localhost" : rest.substring(0, colon);
        String port = rest.substring(colon + 1);
        return new Address(protocol, host, port.matches("\\d{1,5}") ? Integer.parseInt(port) : -1, null);
    }

    private record Address(Protocol protocol, String host, int port, String rsh) implements IServerAddress {
        @Override
        public Protocol getProtocol() {
            return protocol;
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public boolean isSecure() {
            return protocol == Protocol.P4JRPCNTSSSL;
        }

        @Override
        public String getRsh() {
            return rsh;
        }
    }
}
