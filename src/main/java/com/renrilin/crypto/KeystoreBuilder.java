/*
 * Command-line tool that writes a JKS keystore holding one private key entry. It reads a PKCS#8
 * RSA key and one or more certificate files, orders the certificates into a chain, and stores them
 * under the given alias. main drives the steps. The two file readers report a missing or
 * unreadable file on stderr and return null. sortCertificates reorders the list in place, from the
 * end-entity certificate first to the root last.
 */
package com.renrilin.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Create a keystore (JKS) from a set of certificates and a private key.
 */
public class KeystoreBuilder {

    private PrivateKey getPrivateKey(String filename) throws Exception {
        File keyfile = new File(filename);

        if (!keyfile.exists()) {
            System.err.println("Could not find private key file " + filename);
            return null;
        }

        if (!keyfile.canRead()) {
            System.err.println("Cannot read private key file " + filename);
            return null;
        }

        // The file must hold the binary PKCS#8 encoding, because its bytes go straight into
        // PKCS8EncodedKeySpec.
        byte[] encodedkey = new byte[(int)keyfile.length()];
        try (FileInputStream keystream = new FileInputStream(keyfile)) {
            keystream.read(encodedkey);
        }

        KeyFactory factory = KeyFactory.getInstance("RSA");
        PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(encodedkey));
        return key;
    }

    private X509Certificate getCertificate(String filename) throws Exception {
        File keyfile = new File(filename);

        if (!keyfile.exists()) {
            System.err.println("Could not find certificate file " + filename);
            return null;
        }

        if (!keyfile.canRead()) {
            System.err.println("Cannot read certificate file " + filename);
            return null;
        }

        X509Certificate cert = null;
        try (FileInputStream keystream = new FileInputStream(keyfile)) {
            // generateCertificate reads a single certificate from the stream, so each file
            // contributes exactly one.
            CertificateFactory certfactory = CertificateFactory.getInstance("X509");
            cert = (X509Certificate)certfactory.generateCertificate(keystream);
        }
        return cert;
    }

    private void sortCertificates(List<X509Certificate> certs) throws Exception {

        // subjects maps each subject to its certificate. issuers maps an issuer to the certificate
        // that issuer signed, so looking up a parent's subject yields its child. If a parent
        // signed two certificates in the list, only the last one is kept, so the list must form a
        // single chain.
        Map<X500Principal, X509Certificate> subjects = new HashMap<>();
        Map<X500Principal, X509Certificate> issuers = new HashMap<>();

        X509Certificate root = null;

        // stage 1, find the root, build the maps
        for (X509Certificate cert : certs) {
            if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                if (root != null) {
                    throw new SecurityException("Found multiple root certificates! [" + root.getSubjectDN().getName() + ", " + cert.getSubjectDN().getName() + "]");
                }
                root = cert;

                subjects.put(cert.getSubjectX500Principal(), cert);
                // skip the issuer map, this avoids a conflict with <ROOT, ROOT>
            } else {
                subjects.put(cert.getSubjectX500Principal(), cert);
                issuers.put(cert.getIssuerX500Principal(), cert);
            }
        }

        // When no certificate is self-signed, the top of the chain is the one whose issuer is not
        // among the given subjects, such as an intermediate whose root was left out. Finding more
        // than one such certificate throws.
        if (root == null) {
            for (X509Certificate cert : certs) {
                if (!subjects.containsKey(cert.getIssuerX500Principal())) {
                    if (root != null) {
                        throw new SecurityException("Found multiple root certificates! [" + root.getSubjectDN().getName() + ", " + cert.getSubjectDN().getName() + "]");
                    }
                    root = cert;
                }
            }
        }

        if (root == null) {
            throw new SecurityException("Could not find root certificate!");
        }

        // bring the root certificate to the END of the chain, using #swap
        System.err.println("Swapping " + certs.indexOf(root) + " with " + (certs.size() - 1));
        Collections.swap(certs, certs.indexOf(root), certs.size() - 1);

        // work backwards transferring the next certificate to the back of the list
        X500Principal curr = root.getSubjectX500Principal();
        for (int i = certs.size() - 2; i >= 0; i--) {
            if (!issuers.containsKey(curr)) {
                throw new SecurityException("Cert chain cannot be built: no issuer for cert with subject: " + curr.getName());
            }
            X509Certificate next = issuers.get(curr);
            System.err.println("Swapping " + certs.indexOf(next) + " with " + i);
            Collections.swap(certs, certs.indexOf(next), i);
            curr = next.getSubjectX500Principal();
        }
    }

    public static void main(String[] args) {
        if (args.length < 5) {
            System.err.println("Usage: KeystoreBuilder <private key file> <output keystore> <alias> <storepass> <cert file>+");
            System.exit(1);
        }

        String keyfile = args[0];
        String ksfile = args[1];
        String alias = args[2];
        String storepass = args[3];
        KeystoreBuilder builder = new KeystoreBuilder();
        List<X509Certificate> certs = new LinkedList<>();
        // Every argument from the fifth onward is a certificate file. A missing file yields null,
        // which is still added to the list and later fails in sortCertificates, ending with exit
        // status 2.
        for (int i = 4; i < args.length; i++) {
            String certfile = args[i];

            try {
                certs.add(builder.getCertificate(certfile));
            } catch (Exception e) {
                System.err.println("Unable to read certificate in file " + certfile);
                e.printStackTrace();
                System.exit(-1);
            }
        }

        System.out.println("Generating keystore at " + ksfile + " with private key: " + keyfile + ", " + certs.size() + " certificate(s)");

        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // Loading with null creates an empty keystore; a KeyStore must be loaded before any
            // entry can be set.
            ks.load(null);
            // A missing key file makes the key null, so the next line throws and the program exits
            // with status 2 below.
            PrivateKey key = builder.getPrivateKey(keyfile);
            System.out.println("Read private key, algorithm: " + key.getAlgorithm() + ", format: " + key.getFormat());
            builder.sortCertificates(certs);
            Certificate[] certarray = new Certificate[certs.size()];
            certs.toArray(certarray);
            // The store password also protects this key entry.
            ks.setKeyEntry(alias, key, storepass.toCharArray(), certarray);
            try (FileOutputStream fout = new FileOutputStream(ksfile)) {
                ks.store(fout, storepass.toCharArray());
            }
        } catch (Exception e) {
            System.err.println("An exception has occured");
            e.printStackTrace();
            System.exit(2);
        }
    }

}
