/*
 * Keeps a persistent keystore of trusted certificates behind a lazily created single instance. Its
 * file location and password come from system configuration; when none is set or the file is
 * missing, a new keystore is created under ./etc with a generated password, and both are written
 * back to the configuration. readCerts collects the certificates a remote HTTPS server presents
 * into an in-memory pending map, and trusting them one by one or all at once moves them into the
 * keystore. Entries are keyed by the certificate's lower-cased subject name, and each change to
 * the keystore rewrites the whole file through save().
 */
package com.telsalix.search.security;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertManager.class);

    private static CertManager INSTANCE;
    private String location;
    private String password;
    private KeyStore trustStore;
    /**
     * Certificates awaiting a trust decision, keyed by lower-cased subject name; they are held
     * only in memory, so they are lost on restart.
     */
    private final Map<String, Certificate> pending;

    private CertManager() {
        LOGGER.info("Initialising TrustStore...");

        pending = new HashMap<>();
        location = SystemConfigurations.service().getTrustLocation();
        password = SystemConfigurations.service().getTrustPass();

        // An empty location or a missing file both lead to a fresh keystore, which replaces the
        // configured location and password.
        if(StringUtils.isEmpty(location) || Files.notExists(Paths.get(location))) {
            create();
        } else {
            load();
        }
    }

    public static CertManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new CertManager();
        }
        return INSTANCE;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    /**
     * Builds a new alias-to-certificate map on each call, so changes to the returned map do not
     * touch the keystore.
     */
    public Map<String, Certificate> getCerts() throws KeyStoreException {
        List<String> aliases = Collections.list(trustStore.aliases());

        Map<String, Certificate> certificates = new HashMap<>();
        for(String alias : aliases) {
            Certificate cert = trustStore.getCertificate(alias);
            certificates.put(alias, cert);
        }
        return certificates;
    }

    /**
     * Aliases are stored lower-cased, so the argument is lower-cased to match.
     */
    public void deleteCert(String alias) throws KeyStoreException {
        trustStore.deleteEntry(alias.toLowerCase());
        save();
    }

    public void trustPendingCert(String alias) throws KeyStoreException {
        // An unknown alias yields null, which fails the instanceof test and makes the call a
        // no-op.
        Certificate cert = pending.get(alias.toLowerCase());
        if(cert instanceof X509Certificate x509) {
            String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();
            LOGGER.info("Trusting Certificate: " + certAlias);

            // The keystore alias is recomputed from the certificate's subject, so it equals the
            // pending key for certificates queued by addPendingCerts.
            trustStore.setCertificateEntry(certAlias, cert);
            save();
            // Removed from pending only after the keystore has been saved.
            deletePendingCert(alias);
        }
    }

    public void trustAllCerts() throws KeyStoreException {
        // iterate over a copy, trusting a certificate removes it from pending
        for (String alias : new ArrayList<>(pending.keySet())) {
            trustPendingCert(alias);
        }
    }

    public void addX509CertificateToTrustStore(byte[] bytes) throws KeyStoreException, CertificateException {
        InputStream stream = new ByteArrayInputStream(bytes);
        // Parses a single certificate from the bytes; input that is not X.509 fails here with a
        // CertificateException.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate cert = certificateFactory.generateCertificate(stream);

        if (cert instanceof X509Certificate x509) {
            String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();
            LOGGER.info("Adding Certificate: " + certAlias);

            // A certificate with the same subject name replaces the existing entry under that
            // alias.
            trustStore.setCertificateEntry(certAlias, cert);
            save();
        }
    }

    public void readCerts(URL url, String authorization) throws IOException, GeneralSecurityException, HSException {
        // A URL that does not open an HTTPS connection returns without collecting anything.
        if (url.openConnection() instanceof HttpsURLConnection httpsConnection) {
            // the host is not verified yet: the authorization is not sent, so a secured host answers 401
            httpsConnection.setHostnameVerifier((hostname, session) -> true);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The trust manager accepts whatever chain the server sends, so the handshake
            // completes and the chain can be read even for certificates not yet in the keystore.
            sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            // Asking for the response code performs the request and the TLS handshake.
            int code = httpsConnection.getResponseCode();
            // A 401 still proves the handshake completed, so its certificates are collected too;
            // any other status is reported as an HSException with the server's message.
            if (code == HttpsURLConnection.HTTP_OK || code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                Certificate[] certificates = httpsConnection.getServerCertificates();
                addPendingCerts(certificates);
            } else {
                //Something went wrong
                throw new HSException(httpsConnection.getResponseMessage());
            }
        }
    }

    private void addPendingCerts(Certificate[] certs) throws KeyStoreException {
        for(Certificate cert : certs) {
            // Non-X.509 certificates are ignored; one already in the keystore is not queued again,
            // and a repeated subject name overwrites the earlier pending entry.
            if (cert instanceof X509Certificate x509) {
                String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();
                if (untrustedCert(cert)) {
                    LOGGER.info("Adding Pending Certificate: " + certAlias);
                    pending.put(certAlias, cert);
                } else {
                    LOGGER.info("Skipping; already trusted Certificate: " + certAlias);
                }
            }
        }
    }

    private boolean untrustedCert(Certificate cert) throws KeyStoreException {
        // getCertificateAlias returns null when no entry holds an equal certificate, which counts
        // as untrusted.
        String alias = trustStore.getCertificateAlias(cert);
        return StringUtils.isEmpty(alias);
    }

    public void clearPending() {
        pending.clear();
    }

    public Map<String, Certificate> listPendingCerts() {
        // Returns the live map, so callers see pending changes and can alter entries directly.
        return pending;
    }

    public void deletePendingCert(String alias) {
        pending.remove(alias.toLowerCase());
    }

    private void create() {
        // The location and password are replaced by a fixed path and a new 16-character password
        // before anything is written.
        location = "./etc/truststore.jks";
        password = generatePassword(16);

        try {
            File file = new File(location);
            LOGGER.info("Creating TrustStore: " + file.getAbsolutePath());
            // A directory failure is only logged; if the directory is then missing, opening the
            // file below fails and is logged too.
            Files.createDirectories(Paths.get(location).getParent());
        } catch (IOException e) {
            LOGGER.error("Unable to create directory for TrustStore: " + e.getLocalizedMessage(), e);
        }

        try (FileOutputStream stream = new FileOutputStream(location)) {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from null initialises an empty keystore, which is written straight away so
            // the file exists.
            trustStore.load(null, password.toCharArray());
            trustStore.store(stream, password.toCharArray());

            // The configuration is updated only after the store succeeds, since an exception skips
            // these lines.
            SystemConfigurations.service().setTrustLocation(location);
            SystemConfigurations.service().setTrustPass(password);
        } catch (Exception e) {
            LOGGER.error("Unable to create TrustStore: " + e.getLocalizedMessage(), e);
        }
    }

    private void load() {
        LOGGER.info("Loading TrustStore: " + location);
        // Errors are logged and not rethrown, so the instance is still created.
        try(FileInputStream stream = new FileInputStream(location)) {
            trustStore = KeyStore.getInstance("JKS");
            trustStore.load(stream, password.toCharArray());
        } catch (Exception e) {
            LOGGER.error("Unable to load TrustStore: " + e.getLocalizedMessage(), e);
        }
    }

    private void save() {
        LOGGER.info("Saving TrustStore: " + location);
        // Rewrites the entire file from the in-memory keystore with the current password.
        try(FileOutputStream stream = new FileOutputStream(location)) {
            trustStore.store(stream, password.toCharArray());
        } catch (Exception e) {
            LOGGER.error("Unable to save TrustStore: " + e.getLocalizedMessage(), e);
        }
    }

    public static String generatePassword(int length) {
        String PASS_CHARS = "!#$%&()*+,-.0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_abcdefghijklmnopqrstuvwxyz{|}~";
        char[] chars = PASS_CHARS.toCharArray();
        // Draws each character from the listed set using a SecureRandom.
        return RandomStringUtils.random(length, 0, chars.length - 1, false, false, chars, new SecureRandom());
    }

    /**
     * Accepts any server chain without checks and remembers the last one, which getAcceptedIssuers
     * then returns; client checks do nothing.
     */
    private static class TrustAllManager implements X509TrustManager {

        private X509Certificate[] accepted;

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) { }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            accepted = chain;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() { return accepted; }
    }
}
