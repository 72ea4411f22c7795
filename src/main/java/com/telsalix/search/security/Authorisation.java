/*
 * Works out the role of an incoming request by trying credential sources in a fixed order: the
 * index token header, a legacy ticket, basic auth, a bearer header, a WebSocket bearer and the
 * refresh-token cookie, and falls back to anonymous access. The first source that verifies decides
 * the role. The three token paths store the session uuid as the request attribute "uuid", which
 * the nonce checks read later. An expired token or a bad refresh cookie stops the search with a
 * TokenExpiredException, while an unauthorised token logs the session out and lets the next source
 * be tried.
 */
package com.telsalix.search.security;

import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.controller.LoginController;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.AuthModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.ConnectionSession;

import io.javalin.http.Context;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * authorisation class to check login based on session ID /
 * cookies.
 */
public class Authorisation {
    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(Authorisation.class);

    /**
     * Try to login based on session ID.
     *
     * @param ctx context object.
     * @return returns Role if user found else ANONYMOUS.
     * @throws TokenExpiredException token has expired or refresh cookie is missing / invalid.
     */

    public static Role getUserRole(Context ctx) throws TokenExpiredException {
        // The tenant is resolved first because both the legacy check and the basic check verify
        // against it.
        Tenant tenant = ValidateParams.getTenant(ctx);
        String token = ctx.header("X-Auth-Token");
        // Calling equals on the configured token means a request without the header (null) simply
        // fails this match.
        if (SystemConfigurations.service().getIndexToken().equals(token)) {
            return Role.X_AUTH;
        }

        //Handle Legacy auth
        if (!ctx.isMultipartFormData()) {
            // Multipart requests skip this check; any failure reading or verifying the legacy
            // ticket is swallowed so that the next scheme is tried.
            try {
                AuthModel ticketAuth = ConnectionSession.readLegacy(ctx);
                ConnectionSession.verifyLogin(tenant, ticketAuth);
                return Role.LEGACY;
            } catch (Exception ignore) {}
        }

        // Any exception from basic auth, including a request that carries none, moves on to the
        // token schemes in the catch block.
        try {
            //Handle Basic Auth
            AuthModel basicAuth = ConnectionSession.readBasic(ctx);
            AuthModel authModel = ConnectionSession.verifyLogin(tenant, basicAuth);

            return authModel.getRole();
        } catch (Exception e) {
            try {
                //Handle Bearer token
                AuthModel bearerAuth = ConnectionSession.readBearer(ctx);
                // The uuid attribute links the request to its server-side session for the nonce
                // checks.
                ctx.attribute("uuid", bearerAuth.getUUID());

                return bearerAuth.getRole();
            } catch (HSUnauthorized eUnauthorised) {
                // An unauthorised bearer ends the session, then control falls through to the
                // WebSocket check rather than returning.
                try {
                    LoginController.logout(ctx);
                } catch (HSException ex) {
                    LOGGER.warn("Unable to logout Session: " + eUnauthorised.getLocalizedMessage());
                }
            } catch (TokenExpiredException eTokenExpired) {
                // Rethrown with the original expiry instant so the caller can still report when
                // the token expired.
                throw new TokenExpiredException("Token has expired", eTokenExpired.getExpiredOn());
            } catch (Exception ignore) {}

            try {
                //Handle WebSocket Bearer auth
                AuthModel bearerAuth = ConnectionSession.readWsBearer(ctx);
                ctx.attribute("uuid", bearerAuth.getUUID());

                return bearerAuth.getRole();
            } catch (HSUnauthorized eUnauthorised) {
                try {
                    LoginController.logout(ctx);
                } catch (HSException ex) {
                    LOGGER.warn("Unable to logout WebSocket: " + eUnauthorised.getLocalizedMessage());
                }
            } catch (TokenExpiredException eTokenExpired) {
                throw new TokenExpiredException("Token has expired", eTokenExpired.getExpiredOn());
            } catch (Exception ignore) {}

            try {
                //Handle Refresh Token cookie auth
                String refreshToken = ctx.cookie("refreshToken");
                AuthModel bearerAuth = ConnectionSession.verifyCookie(refreshToken);
                ctx.attribute("uuid", bearerAuth.getUUID());

                return bearerAuth.getRole();
            } catch (HSUnauthorized eUnauthorised) {
                try {
                    LoginController.logout(ctx);
                } catch (HSException ex) {
                    LOGGER.warn("Unable to logout Session: " + eUnauthorised.getLocalizedMessage());
                }
            } catch (TokenExpiredException eTokenExpired) {
                throw new TokenExpiredException("Token has expired", eTokenExpired.getExpiredOn());
            } catch (HSRequestException re) {
                //A refresh request without a cookie fails,
                //any other request falls through to anonymous access
                if(ctx.fullUrl().endsWith("login/refresh")) {
                    // No token was read, so the current instant is given as the expiry.
                    throw new TokenExpiredException("Cookie not found", Instant.now());
                }
            } catch (SignatureVerificationException sev) {
                //Signature mismatch: clear cookie and fail login
                ctx.header("Set-Cookie", "refreshToken=; Path=/; HttpOnly; Secure; SameSite=Strict; Max-Age=0");
                // Together with the Max-Age=0 cookie header set just above, the client drops the
                // cookie and has to log in again.
                throw new TokenExpiredException("Cookie is invalid", Instant.now());
            } catch (Exception ignore) {}

            //anonymous user allowed
            return Role.ANONYMOUS;
        }
    }
}
