/*
 * Holds one RSA key pair, generated in memory when the single instance is first requested, and
 * exposes it as an RS256 algorithm for signing and verifying JWTs, plus the bare public key.
 */
package com.telsalix.search.security;

import com.auth0.jwt.algorithms.Algorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyManager.class);

    private static KeyManager INSTANCE;

    private final Algorithm algorithm;
    private final PublicKey publicKey;

    private KeyManager() {
        try {
            // The key size is the RSA generator's default, since no initialize call is made.
            KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            publicKey = keyPair.getPublic();

            RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) keyPair.getPrivate();

            algorithm = Algorithm.RSA256(rsaPublicKey, rsaPrivateKey);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Unable to generate Keys: ", e);
            // Wrapped as unchecked so getInstance and the static accessors declare no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    public static KeyManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new KeyManager();
        }
        return INSTANCE;
    }

    public void save() {
    }

    public void load() {
    }

    /**
     * Both static accessors go through getInstance, so the first call generates the keys.
     */
    public static Algorithm getAlgorithm() {
        return getInstance().algorithm;
    }

    public static PublicKey getPublicKey() {
        return getInstance().publicKey;
    }
}
