/*
 * Builds connected CloseableConnection instances for a tenant's configured P4PORT, either plain or
 * identified as this service using the service user's ticket. Both entry points start from shared
 * default properties, adjust them, and go through buildConnection(). That method applies SSL
 * trust, connects and sets the ignore file name, and returns null instead of throwing on any
 * failure.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionFactory.class);

    /**
     * Create a new p4 connection, with default props, to the tenant's configured P4PORT.
     *
     * @return a new p4 connection, or null if it could not be established.
     */
    public static CloseableConnection getLocalConnection(final Tenant tenant) throws HSException {

        Properties props = getDefaultProperties();

        props.remove("ipaddr");
        props.remove("svrname");

        return buildConnection(tenant, props);
    }

    /**
     * Create a new p4 connection, authenticated with the service user's ticket, to the tenant's
     * configured P4PORT.
     *
     * @param ip    the ip address passed on as the "ipaddr" property.
     * @return a new p4 connection, or null if it could not be established.
     */
    public static CloseableConnection getConnection(final Tenant tenant, String ip) throws HSException {

        Properties props = getDefaultProperties();

        // when connecting to a service, determine production values

        String svrhost = getLocalhostAddress();
        int svrport = SystemConfigurations.service().getP4searchPort();

        String svruser = SystemConfigurations.tenant(tenant).getServiceUser();
        String svrpassword = SystemConfigurations.tenant(tenant).getServiceTicket();

        // The port property joins this host's address with the configured service port; if the
        // local address lookup fails, getLocalhostAddress() returns null and the host part becomes
        // the text "null".
        props.put("ipaddr", ip);
        props.put("port", svrhost + ":" + svrport);
        props.put("svrname", svruser);
        props.put("password", svrpassword);

        String product = SystemConfigurations.service().getProduct();
        String index = SystemConfigurations.tenant(tenant).getIndex();
        String prodVersion = SystemConfigurations.service().getProductVersion();

        props.put("svrtype", product);
        props.put("svrid", index);
        props.put("svrversion", prodVersion);

        CloseableConnection iserver = buildConnection(tenant, props);
        // The ticket is set only after a successful build, because buildConnection() returns null
        // on failure.
        if (iserver != null) {
            iserver.setAuthTicket(svruser, svrpassword);
        }

        return iserver;
    }

    private static CloseableConnection buildConnection(final Tenant tenant, Properties props) throws HSException {

        String p4port = SystemConfigurations.tenant(tenant).getP4Port();

        CloseableConnection connection = null;

        // Trust is registered before connect(), and the ignore file name is set only after
        // connecting; any exception in these steps is logged at warn level and the method returns
        // null.
        try {

            UsageOptions options = new UsageOptions(props);
            connection = new CloseableConnection(tenant, p4port, props, options);

            setTrust(tenant, connection, p4port);

            connection.connect();

            String p4ignore = SystemConfigurations.tenant(tenant).getP4IGNORE();

            connection.setIgnoreFileName(p4ignore);

        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            connection = null;
        }

        return connection;
    }

    private static void setTrust(final Tenant tenant, CloseableConnection iserver, final String p4port) throws Exception  {

        String p4trust = SystemConfigurations.tenant(tenant).getP4Trust();

        // Trust is added only when the port string contains "ssl" anywhere and a non-empty trust
        // value is configured.
        if (!p4port.contains("ssl") || iserver == null)  {
            return;
        }

        if (!StringUtils.isEmpty(p4trust)) {
            iserver.addTrust(p4trust);
        }
    }

    private static Properties getDefaultProperties() {

        // System properties act as defaults behind this table, so lookups fall back to them, while
        // put() changes only the returned object.
        Properties props = new Properties(System.getProperties());

        props.put("com.telsalix.p4java.programName", SystemConfigurations.service().getProduct());
        props.put("com.telsalix.p4java.programVersion", SystemConfigurations.getBuildVersion());

        props.put("relaxCmdNameChecks", "true");

        // disable timeout for results
        props.put("sockSoTimeout", "0");

        return props;
    }

    private static String getLocalhostAddress() {

        // Returns null, after logging the error, when the local host cannot be resolved.
        String localhostAddress = null;

        try {
            localhostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException uhe) {
            LOGGER.error(uhe.getLocalizedMessage());
        }

        return localhostAddress;
    }

}
