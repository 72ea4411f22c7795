/*
 * Enforces a per-session nonce on API version 1.4 and later for tenants that enable it. issueNonce
 * creates a random nonce, stores it in the session and returns it in the X-Nonce-Token header;
 * later requests must send that value back, and each checked response repeats the stored nonce.
 * The session is found through the "uuid" request attribute, and the login and refresh endpoints
 * are exempt.
 */
package com.telsalix.search.security;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSUnauthorized;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonceMiddleware {

    private static final Logger LOGGER = LoggerFactory.getLogger(NonceMiddleware.class);
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static Set<String> exemptEndpoints = Set.of(
            "/api/v1.4/login",
            "/api/v1.4/login/refresh"
    );

    public static String generateNonce() {
        // 24 bytes encode to exactly 32 URL-safe Base64 characters with no padding.
        byte[] randomBytes = new byte[24]; // 192 bits
        SECURE_RANDOM.nextBytes(randomBytes);
        return Base64.getUrlEncoder().encodeToString(randomBytes);
    }

    public static void issueNonce(Context ctx, String uuid) throws HSException {
        if(!SystemConfigurations.tenant(ctx).getNonce()) return;

        String nonce = generateNonce();
        SessionManager.setNonce(uuid, nonce);
        ctx.header("X-Nonce-Token", nonce);
    }

    public static void generateAndAttachNonce(Context ctx, Role userRole) {
        if (exemptEndpoints.contains(ctx.path())) return;

        String uuid = ctx.attribute("uuid");
        // Requests without a uuid attribute have no session to read a nonce from.
        if (uuid == null) return;

        String nonce = SessionManager.getNonce(uuid);
        if (nonce == null) return;

        ctx.header("X-Nonce-Token", nonce);
    }

    public static void validateNonce(Context ctx, Role userRole) throws HSUnauthorized {
        String path = ctx.path();
        if(exemptEndpoints.contains(path)) return;

        // Only USER, ADMIN and SUPER requests are checked.
        if(userRole == Role.ANONYMOUS || userRole == Role.X_AUTH || userRole == Role.LEGACY) return;

        String requestNonce = ctx.header("X-Nonce-Token");
        String uuid = ctx.attribute("uuid");

        String sessionNonce = uuid != null ? SessionManager.getNonce(uuid) : null;

        // A missing header or a session without a nonce fails, because the stored value must be
        // non-null and equal to the header.
        if(sessionNonce != null && sessionNonce.equals(requestNonce)) {
            return;
        }
        throw new HSUnauthorized("Invalid or missing nonce token");
    }

    public static void nonceHandler(Context ctx, Role userRole) throws HSException {
        if(!SystemConfigurations.tenant(ctx).getNonce()) return;

        HandlerType handlerType = ctx.method();
        // OPTIONS requests pass through unchecked.
        if(handlerType.equals(HandlerType.OPTIONS)) return;

        String path = ctx.path();
        if(!path.contains("/api/v")) return;

        // For example, /api/v1.3/search is only logged, while /api/v1.4/search is validated.
        if (
                path.startsWith("/api/v1/") ||
                        path.startsWith("/api/v1.1/") ||
                        path.startsWith("/api/v1.2/") ||
                        path.startsWith("/api/v1.3/")) {
            LOGGER.debug("No nonce validation support for api version less than 1.4");
        } else {
            // Validation runs first, so a rejected request never receives the nonce header.
            validateNonce(ctx, userRole);
            generateAndAttachNonce(ctx, userRole);
        }
    }
}
