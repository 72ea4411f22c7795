/*
 * Wraps a P4 server connection built from a P4PORT string, and cleans up after itself when closed.
 * The constructor rewrites the port into a protocol URI, checks the parsed address and initializes
 * the server from it. setTempClient() creates a throwaway workspace on the server and makes it
 * current. close() removes that workspace's local files and its server spec, then disconnects,
 * logging each cleanup failure instead of throwing it.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.ConfigException;
import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.exception.NullPointerError;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.mapbased.client.Client;
import com.telsalix.p4java.impl.mapbased.rpc.NtsServerImpl;
import com.telsalix.p4java.impl.mapbased.server.ServerAddressBuilder;
import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.p4java.server.IServerAddress;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSP4JavaException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseableConnection extends NtsServerImpl implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloseableConnection.class);
    private final Tenant tenant;
    /**
     * Set only by setTempClient(); close() uses it to decide whether there is a workspace to
     * remove.
     */
    private Client tempClient;

    public CloseableConnection(final Tenant tenant, String p4port, Properties props, UsageOptions options) throws URISyntaxException, ConnectionException, ConfigException {
        this.tenant = tenant;
        String uri = getP4JavaUri(p4port);
        IServerAddress address = getAddress(uri);
        init(address.getHost(), address.getPort(), props, options, address.isSecure(), address.getRsh());
        LOGGER.debug("P4: creating connection: " + hashCode());
    }

    @Override
    public void close() throws ConnectionException, AccessException {

        // The local files are deleted using the root read from the client before the client spec
        // is removed from the server, and both steps run before disconnecting, since deleteClient
        // is a server command.
        if (this.tempClient != null) {

            try {
                String tempRoot = this.tempClient.getRoot();
                LOGGER.info("P4: deleting workspace files: " + tempRoot);
                File file = new File(tempRoot);
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                LOGGER.error("P4: Unable to delete tempClient's files: ", e);
            }

            try {
                String tempName = this.tempClient.getName();
                LOGGER.info("P4: deleting tempClient: " + tempName);
                super.deleteClient(tempName, false);
            } catch (P4JavaException e) {
                LOGGER.error("P4: Unable to delete tempClient: ", e);
            }

        }

        // Checking the connection state lets close() run on a connection that never connected or
        // was already closed.
        if (isConnected()) {

            LOGGER.debug("P4: closing p4 connection: " + hashCode());

            try {
                super.disconnect();
            } catch (P4JavaException e) {
                LOGGER.debug("Unable to close connection.");
            }

        } else {
            LOGGER.debug("P4: connection already closed: " + hashCode());
        }
    }

    /**
     * A random UUID gives each call a distinct client name. The workspace is rooted under the
     * tenant's temp directory unless root is given, in which case root's canonical path is used.
     * The view maps the whole depot path onto the client, e.g. "//depot/app" gives
     * "//depot/app/... //p4search.ws.<uuid>/...". tempClient is assigned before createClient, so
     * close() still tries to remove it if creation fails. Server errors are rethrown as
     * HSP4JavaException with an "hs.p4javaError^" prefixed message.
     */
    protected Client setTempClient(File root, final String depotPath) throws IOException, HSException {

        String clientName = "p4search.ws." + UUID.randomUUID();
        String clientRoot = tempClientRoot(clientName);
        if (root != null) {
            clientRoot = root.getCanonicalPath();
        }
        String description = "p4search temp client.";
        String mapping = depotPath + "/... //" + clientName + "/...";
        this.tempClient = Client.newClient(this, clientName, description, clientRoot, new String[]{mapping});

        try {
            createClient(this.tempClient);
            super.setCurrentClient(tempClient);
        } catch(P4JavaException e){
            throw new HSP4JavaException("hs.p4javaError^" + e.getLocalizedMessage());
        }

        return this.tempClient;
    }

    /**
     * Joins the tenant's temp root with the client name and canonicalizes the result, e.g.
     * "/tmp/ws" gives "/tmp/ws/p4search.ws.<uuid>".
     */
    private String tempClientRoot(final String clientName) throws IOException, HSException {

        String tempPath = SystemConfigurations.tenant(this.tenant).getClientTempRoot();

        String path = tempPath + File.separator + clientName;
        File file = new File(path);
        return file.getCanonicalPath();
    }

    public Client getTempClient() {
        return this.tempClient;
    }

    /**
     * Rejects an address with no protocol, no host or a negative port by throwing
     * URISyntaxException with an hs.* message key; a null build result raises NullPointerError
     * instead.
     */
    private IServerAddress getAddress(final String serverUriString) throws URISyntaxException {

        ServerAddressBuilder addressBuilder = new ServerAddressBuilder(serverUriString);
        IServerAddress serverAddress = addressBuilder.build();

        if (serverAddress == null) {
            throw new NullPointerError("hs.nullP4URI^" + serverUriString);
        }

        if (serverAddress.getProtocol() == null) {
            throw new URISyntaxException(serverUriString, "hs.badProtocol");
        }

        if (serverAddress.getHost() == null) {
            throw new URISyntaxException(serverUriString, "hs.badP4Host");
        }

        if (serverAddress.getPort() < 0) {
            throw new URISyntaxException(serverUriString, "hs.badP4Port");
        }

        return serverAddress;
    }

    /**
     * Maps the port prefix to a P4Java URI scheme. For example, "ssl:host:1666" becomes the
     * P4JRPCNTSSSL scheme followed by "://host:1666". With "rsh:" the command is kept and "
     * --java" is appended, and "tcp:" or any other text uses the nonsecure P4JRPCNTS scheme.
     */
    private static String getP4JavaUri(final String p4port){

        // valid p4port values --> p4javadoc
        // prefix tcp: - nonsecure RPC (the default if no protocol prefix is specified)
        // prefix tcp4: - nonsecure RPC over IPv4
        // prefix tcp6: - nonsecure RPC over IPv6
        // prefix ssl: - secure RPC over IPv4 or IPv6
        // prefix ssl4: - secure RPC connection over IPv4
        // prefix ssl6: - secure RPC connection over IPv6
        // prefix rsh: - secure RPC using RSH
        //
        // wrinkles:
        // ssl4 not supported --> use ssl:
        // ssl6 not supported --> use ssl:
        // tcp4 not supported --> use tcp:
        // tcp6 not supported --> use tcp:

        if (p4port.startsWith("ssl:")) {
            String trim = p4port.substring(4);
            return IServerAddress.Protocol.P4JRPCNTSSSL + "://" + trim;
        }

        if (p4port.startsWith("rsh:")) {
            String trim = p4port.substring(4);
            return IServerAddress.Protocol.P4JRSHNTS + "://" + trim + " --java";
        }

        // do not support tcp4 or tcp6
        if (p4port.startsWith("tcp:")) {
            String trim = p4port.substring(4);
            return IServerAddress.Protocol.P4JRPCNTS + "://" + trim;
        }

        // no prefix: nonsecure RPC
        return IServerAddress.Protocol.P4JRPCNTS + "://" + p4port;
    }

}
