package com.telsalix.search.perforce.connection;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.configuration.TenantConfiguration;
import com.telsalix.search.controller.LegacySearchFilter;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.AuthModel;
import com.telsalix.search.model.LoginRequestModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.KeyManager;
import com.telsalix.search.security.Role;
import com.telsalix.search.security.SessionManager;

import io.javalin.http.Context;
import io.javalin.security.BasicAuthCredentials;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All Perforce access and authentication: connections as the index, service or calling user, Perforce
 * login and ticket checks, and reading a request's credentials (legacy ticket, Basic, JWT bearer, websocket
 * bearer, refresh-token cookie).
 * <p>
 * Missing credentials raise HSRequestException, a JWT whose session is gone HSUnauthorized; auth0's
 * TokenExpiredException and SignatureVerificationException pass through (Authorisation tells them apart).
 */
public class ConnectionSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionSession.class);

    /** Reads one kind of credentials from a request. */
    private interface Reader {
        /**
         * Any exception from one reader makes caller move on to the next kind of credentials.
         */
        AuthModel read(Context ctx) throws Exception;
    }

    /**
     * @return a connection as the tenant's index user
     * @throws HSException if the server cannot be reached
     */
    public static CloseableConnection getIndexConnection(Tenant tenant) throws HSException {
        TenantConfiguration config = SystemConfigurations.tenant(tenant);
        // Throws HSResourceException if the local connection is null or not connected.
        return authenticate(ConnectionFactory.getLocalConnection(tenant), config.getIndexUser(), config.getIndexTicket());
    }

    /**
     * @return a connection as the index user of the request's tenant
     * @throws HSException if the server cannot be reached
     */
    public static CloseableConnection getIndexConnection(Context ctx) throws HSException {
        return getIndexConnection(ValidateParams.getTenant(ctx));
    }

    /**
     * @return a connection as the tenant's service user
     * @throws HSException if the server cannot be reached
     */
    public static CloseableConnection getLocalConnection(Tenant tenant) throws HSException {
        TenantConfiguration config = SystemConfigurations.tenant(tenant);
        return authenticate(ConnectionFactory.getLocalConnection(tenant), config.getServiceUser(), config.getServiceTicket());
    }

    /**
     * @return an intermediary connection (client IP passed on) as the calling user, with the user's ticket
     * @throws HSException if the request has no credentials or the server cannot be reached
     */
    public static CloseableConnection getConnection(Context ctx) throws HSException {
        AuthModel caller = caller(ctx);
        // The client IP is passed on through the connection. An X-Auth-Token request runs as the
        // tenant's index user.
        return authenticate(ConnectionFactory.getConnection(ValidateParams.getTenant(ctx), ctx.ip()),
                caller.getUser(), caller.getTicket());
    }

    /**
     * @return the Perforce user of the request (the index user for X-Auth-Token requests)
     * @throws HSException if the request has no credentials
     */
    public static String getCallingUser(Context ctx) throws HSException {
        return caller(ctx).getUser();
    }

    /**
     * p4 login with the password.
     *
     * @return the user's ticket, role and ticket expiry
     * @throws HSUnauthorized if the login is refused
     */
    public static AuthModel login(Tenant tenant, LoginRequestModel request) throws HSException {
        String ticket;
        // There is no ticket yet; login sets one on this connection.
        try (CloseableConnection p4 = authenticate(ConnectionFactory.getConnection(tenant, request.getIp()),
                request.getUser(), null)) {
            p4.login(request.getPasswd());
            ticket = p4.getAuthTicket();
        } catch (P4JavaException e) {
            LOGGER.warn("Login failed for " + request.getUser() + ": " + e.getLocalizedMessage());
            // The text after "^" carries the Perforce message.
            throw new HSUnauthorized("hs.unauthorized^" + e.getLocalizedMessage());
        }
        // The new ticket is checked again to get the role and expiry. A failure there is also
        // HSUnauthorized.
        return verifyLogin(tenant, AuthModel.ticket(request.getUser(), ticket, request.getIp()));
    }

    /**
     * Checks the ticket (p4 login -s) and reads the user's role from the protections.
     *
     * @return the user, ticket and IP with the role and the ticket expiry
     * @throws HSUnauthorized if the ticket is not valid
     */
    public static AuthModel verifyLogin(Tenant tenant, AuthModel auth) throws HSException {
        try (CloseableConnection p4 = authenticate(ConnectionFactory.getConnection(tenant, auth.getIp()),
                auth.getUser(), auth.getTicket())) {
            // The first result map of p4 login -s describes the ticket now set.
            Map<String, Object> status = p4.execMapCmd("login", new String[]{"-s"}, null)[0];
            ResultMapParser.handleErrorStr(status);
            // Seconds left on the ticket, e.g. 43200 gives an expiry 12 hours from now. A missing
            // value cannot be parsed and becomes HSUnauthorized.
            long seconds = Long.parseLong(String.valueOf(status.get("TicketExpiration")));
            Date life = new Date(System.currentTimeMillis() + seconds * 1000);
            return AuthModel.ticket(auth.getUser(), auth.getTicket(), auth.getIp(), role(tenant, auth), life);
        } catch (P4JavaException | NumberFormatException e) {
            throw new HSUnauthorized("hs.unauthorized^" + e.getLocalizedMessage());
        }
    }

    /**
     * @return SUPER or ADMIN if the protections give the user that mode on some path, else USER
     */
    private static Role role(Tenant tenant, AuthModel auth) throws HSException, P4JavaException {
        // The user and host filters make host-specific protection lines apply to the caller's IP.
        GetProtectionEntriesOptions opts = new GetProtectionEntriesOptions();
        opts.setUserName(auth.getUser());
        opts.setHostName(auth.getIp());
        List<IProtectionEntry> protects;
        // Protections are read as the index user, not as the caller.
        try (CloseableConnection p4 = getIndexConnection(tenant)) {
            protects = p4.getProtectionEntries(null, opts);
        }
        // SUPER is checked first, so a super user is never reported as ADMIN.
        for (Role role : List.of(Role.SUPER, Role.ADMIN)) {
            // The admin check also accepts super lines.
            List<String> modes = role == Role.SUPER ? List.of("super") : List.of("super", "admin");
            List<IProtectionEntry> granted = protects.stream().filter(p ->
                    p.getType() == IMapEntry.EntryType.EXCLUDE || modes.contains(p.getMode())).toList();
            MapTable table = MapTableBuilder.buildMapTable(granted, MapTableBuilder.Permission.NONE);
            // Resolves exclusions against the grants before any path is checked.
            table.disambiguate();
            if (granted.stream().anyMatch(p -> p.getType() != IMapEntry.EntryType.EXCLUDE
                    && table.check(MapTableT.LHS, p.getLeft()) != null)) {
                return role;
            }
        }
        return Role.USER;
    }

    /**
     * @return the refresh token's user, session, role and ticket
     * @throws HSRequestException if there is no cookie
     */
    public static AuthModel verifyCookie(String jwt) throws HSException {
        // A null or empty cookie is a bad request, not an unauthorised one.
        if (StringUtils.isEmpty(jwt)) {
            throw new HSRequestException("hs.badRequest^No refresh token.");
        }
        return decode(jwt);
    }

    /**
     * @return the credentials of the "Authorization: Bearer" access token
     */
    public static AuthModel readBearer(Context ctx) throws HSException {
        String header = StringUtils.defaultString(ctx.header("Authorization"));
        if (!header.startsWith("Bearer ")) {
            throw new HSRequestException("hs.badRequest^No bearer token.");
        }
        // 7 is the length of "Bearer ". The scheme match is case-sensitive.
        return decode(header.substring(7).trim());
    }

    /**
     * Browsers cannot set headers on a websocket, so the access token comes as the last
     * "Sec-WebSocket-Protocol" value.
     *
     * @return the credentials of the websocket's access token
     */
    public static AuthModel readWsBearer(Context ctx) throws HSException {
        String protocols = ctx.header("Sec-WebSocket-Protocol");
        if (StringUtils.isBlank(protocols)) {
            throw new HSRequestException("hs.badRequest^No websocket bearer token.");
        }
        // The leading comma means a single value is taken whole: "tok" gives "tok", and "a, tok"
        // gives "tok".
        return decode(StringUtils.substringAfterLast("," + protocols, ",").trim());
    }

    /**
     * @return the user and ticket of the "Authorization: Basic" header (the password is a ticket)
     */
    public static AuthModel readBasic(Context ctx) throws HSException {
        BasicAuthCredentials credentials = ctx.basicAuthCredentials();
        if (credentials == null) {
            throw new HSRequestException("hs.badRequest^No basic credentials.");
        }
        // The password is used as the ticket as it is; no login is made here.
        return AuthModel.ticket(credentials.getUsername(), credentials.getPassword(), ctx.ip());
    }

    /**
     * @return the userId and ticket of a legacy search body
     */
    public static AuthModel readLegacy(Context ctx) throws HSException {
        // An empty body parses to null. Malformed JSON throws, which caller treats as no legacy
        // credentials.
        LegacySearchFilter legacy = new Gson().fromJson(ctx.body(), LegacySearchFilter.class);
        if (legacy == null || StringUtils.isAnyEmpty(legacy.getUserId(), legacy.getTicket())) {
            throw new HSRequestException("hs.badRequest^No legacy ticket.");
        }
        return AuthModel.ticket(legacy.getUserId(), legacy.getTicket(), ctx.ip());
    }

    /**
     * Verifies a JWT signed by KeyManager and looks up its session's ticket.
     */
    private static AuthModel decode(String jwt) throws HSUnauthorized {
        // Signature and expiry are checked here; the claims below are read only from a verified
        // token.
        DecodedJWT token = JWT.require(KeyManager.getAlgorithm()).build().verify(jwt);
        String uuid = token.getClaim("uuid").asString();
        // A verified token is still refused once its session is gone from SessionManager.
        if (uuid == null || !SessionManager.has(uuid)) {
            throw new HSUnauthorized("hs.unauthorized^Session invalid.");
        }
        // The ticket comes from the server-side session, not from the token. level must be a Role
        // name, or valueOf throws.
        AuthModel auth = AuthModel.ticket(token.getSubject(), SessionManager.getP4Ticket(uuid),
                token.getClaim("ipaddr").asString(), Role.valueOf(token.getClaim("level").asString()),
                token.getClaim("life").asDate());
        auth.setUUID(uuid);
        return auth;
    }

    /**
     * The request's credentials, in Authorisation's order (already checked by the route's role check).
     */
    private static AuthModel caller(Context ctx) throws HSException {
        // The index token is checked before any other credentials.
        if (SystemConfigurations.service().getIndexToken().equals(ctx.header("X-Auth-Token"))) {
            TenantConfiguration config = SystemConfigurations.tenant(ctx);
            return AuthModel.ticket(config.getIndexUser(), config.getIndexTicket(), ctx.ip());
        }
        List<Reader> readers = List.of(ConnectionSession::readLegacy, ConnectionSession::readBasic,
                ConnectionSession::readBearer, ConnectionSession::readWsBearer,
                c -> verifyCookie(c.cookie("refreshToken")));
        // Multipart requests skip the legacy reader, which parses the body as JSON.
        for (Reader reader : ctx.isMultipartFormData() ? readers.subList(1, readers.size()) : readers) {
            try {
                // Order matters: the first reader that succeeds wins (legacy, Basic, bearer,
                // websocket, cookie).
                return reader.read(ctx);
            } catch (Exception ignore) {
                // try the next kind of credentials
            }
        }
        // Reached only when every reader failed.
        throw new HSUnauthorized("hs.unauthorized^No credentials.");
    }

    /**
     * Sets the user's ticket on a new connection.
     *
     * @throws HSResourceException if the connection could not be made
     */
    private static CloseableConnection authenticate(CloseableConnection p4, String user, String ticket)
            throws HSResourceException {
        // A null or disconnected connection becomes hs.noP4.
        if (p4 == null || !p4.isConnected()) {
            throw new HSResourceException("hs.noP4");
        }
        // The ticket may be null, as it is before login.
        p4.setAuthTicket(user, ticket);
        return p4;
    }
}
