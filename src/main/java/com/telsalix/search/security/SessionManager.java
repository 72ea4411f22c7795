/*
 * Keeps every session in a static map keyed by a random UUID string. create stores a new session
 * and returns its id, the other methods work on the session under that id, and purgeSessions
 * removes sessions whose refresh token has expired.
 */
package com.telsalix.search.security;

import com.telsalix.search.exception.HSUnauthorized;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionManager.class);

    /**
     * A ConcurrentHashMap lets request threads share the map, and its iterators tolerate the
     * removals made during purgeSessions.
     */
    private static ConcurrentHashMap<String, Session> sessionMap = new ConcurrentHashMap<>();

    public static String getP4Ticket(String id) {
        LOGGER.info("SessionManager get: " + id);
        // The id must exist; has() can check that first.
        return sessionMap.get(id).getP4ticket();
    }

    public static void delete(String id) {
        LOGGER.info("SessionManager delete: " + id);
        sessionMap.remove(id);

    }

    public static String create(String p4ticket) {
        String uuid = UUID.randomUUID().toString();
        sessionMap.put(uuid, new Session(p4ticket));
        LOGGER.info("SessionManager add: " + uuid);
        return uuid;
    }

    public static void addRefreshToken(String id, String refreshToken) throws HSUnauthorized {
        Session session = sessionMap.get(id);
        if(session == null) throw new HSUnauthorized("hs.unauthorized^Session invalid.");

        // The previous non-empty token moves into the session's history so hasExpiredToken can
        // later recognise it.
        String oldRefreshToken = session.getCurrentRefreshToken();
        if(!StringUtils.isEmpty(oldRefreshToken)) {
            sessionMap.get(id).addExpiredRefreshToken(oldRefreshToken);
        }
        sessionMap.get(id).setCurrentRefreshToken(refreshToken);
    }

    public static boolean hasExpiredToken(String id, String expiredToken) {
        // Like getP4Ticket, this needs an existing id.
        return sessionMap.get(id).hasExpired(expiredToken);
    }

    public static String getNonce(String id) {
        Session session = sessionMap.get(id);
        // An unknown id gives null, which the nonce checks treat as no nonce.
        return session != null ? session.getNonce() : null;
    }

    public static void setNonce(String id, String nonce) {
        Session session = sessionMap.get(id);
        if (session != null) {
            session.setNonce(nonce);
        }
    }

    public static boolean has(String id) {
        LOGGER.info("SessionManager has: " + id + " -> " + sessionMap.containsKey(id));
        return sessionMap.containsKey(id);
    }

    public static void purgeSessions() {
        for (Map.Entry<String, Session> e: sessionMap.entrySet()) {
            // A session counts as expired when its refresh token fails verification or its life
            // claim has passed.
            if(e.getValue().hasExpired()) {
                sessionMap.remove(e.getKey());
            }
        }
    }
}
