/*
 * Server-side state for one login: the p4ticket it was created with, the current refresh token,
 * the current nonce and a short history of replaced refresh tokens.
 */
package com.telsalix.search.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;
import java.util.Queue;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class Session {

    private String p4ticket;
    private String currentRefreshToken;
    private String nonce;

    private Queue<String> expiredRefreshToken;

    public Session(String p4ticket) {
        this.p4ticket = p4ticket;
        // The queue keeps only the last four replaced tokens; adding a fifth drops the oldest.
        this.expiredRefreshToken = new CircularFifoQueue<>(4);
    }

    public String getP4ticket() {
        return p4ticket;
    }

    public String getCurrentRefreshToken() {
        return currentRefreshToken;
    }
    public void setCurrentRefreshToken(String currentRefreshToken) {
        this.currentRefreshToken = currentRefreshToken;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void addExpiredRefreshToken(String token) {
        this.expiredRefreshToken.add(token);
    }

    /**
     * Matches the given token against the history of replaced refresh tokens.
     */
    public boolean hasExpired(String bearer) {
        for (String t: expiredRefreshToken) {
            if(t.equals(bearer)) {
                return true;
            }
        }
        return false;
    }
    /**
     * True when the current refresh token's life claim lies before now; any exception while
     * verifying it or reading the claim also counts as expired.
     */
    public boolean hasExpired() {
        try {
            Algorithm algorithm = KeyManager.getAlgorithm();
            JWTVerifier verifier = JWT.require(algorithm).build();
            DecodedJWT jwt = verifier.verify(currentRefreshToken);
            Date life = jwt.getClaim("life").asDate();
            Date now = new Date();
            return life.before(now);
        } catch (Exception e) {
            return true;
        }
    }
}
