/*
 * Accepts a TLS peer for a host name when Apache HttpClient's default name check passes. Otherwise
 * it accepts the peer when the SHA-1 digest of the peer's own certificate is in a set built once
 * in the constructor. Whitelist entries and computed digests are brought to one form, lowercase
 * hex without colons, so they match by plain string equality.
 */
package com.renrilin.ssl;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Accepts a host whose certificate matches its name, or whose certificate is one of the
 * whitelisted ones: the SHA-1 fingerprints (hex, colons allowed) that WhitelistTrustManagerFactory
 * trusts.
 */
public class WhitelistHostnameVerifier implements HostnameVerifier {

    private static final Logger log = LoggerFactory.getLogger(WhitelistHostnameVerifier.class);

    private final HostnameVerifier defaultVerifier = new DefaultHostnameVerifier();
    private final Set<String> trustedFingerprints = new HashSet<>();

    public WhitelistHostnameVerifier(Collection<String> trustedFingerprints) {
        for (String fingerprint : trustedFingerprints) {
            // Each entry is normalized once here, so entries written with or without colons and in
            // any case match what fingerprint() computes.
            this.trustedFingerprints.add(normalize(fingerprint));
        }
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (defaultVerifier.verify(hostname, session)) {
            return true;
        }
        try {
            // getPeerCertificates lists the peer's own certificate first, so only chain[0] is
            // looked up and certificates further up the chain never match.
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length > 0 && trustedFingerprints.contains(fingerprint(chain[0]))) {
                return true;
            }
        } catch (SSLPeerUnverifiedException | CertificateEncodingException | NoSuchAlgorithmException e) {
            // Any failure to read or hash the certificate is logged, and the host is then rejected
            // below.
            log.info("Unable to check the certificate fingerprint of {}: {}", hostname, e);
        }
        return false;
    }

    private static String fingerprint(Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        StringBuilder b = new StringBuilder(digest.length * 2);
        for (byte d : digest) {
            // Masking with 0xFF turns the signed byte into 0..255, so each byte gives exactly two
            // digits; for example the byte 10 becomes "0a".
            b.append(String.format("%02x", d & 0xFF));
        }
        return b.toString();
    }

    private static String normalize(String fingerprint) {
        // For example " AB:0C " becomes "ab0c", the form fingerprint() produces.
        return fingerprint.replace(":", "").trim().toLowerCase();
    }
}
