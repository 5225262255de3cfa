/*
 * Builds a TrustManagerFactory whose only trust manager is a composite that accepts a server chain
 * if any of three sources trusts it: the JRE default store, the operating system's certificate
 * stores, or a set of whitelisted certificate fingerprints. The factory reports the SunJSSE
 * provider and the PKIX algorithm. Its SPI ignores init calls and hands back the single prebuilt
 * manager. A trust manager that cannot be created becomes a null or empty entry, which the
 * composite's constructor drops.
 */
package com.renrilin.ssl;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.Pair;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.ImmutableList;

import io.netty.handler.ssl.util.FingerprintTrustManagerFactory;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public class WhitelistTrustManagerFactory extends TrustManagerFactory {

    /**
     * Security.getProvider returns null if no provider has this name. The name and algorithm are
     * only what the factory reports, since the SPI supplies the managers.
     */
    private static final String DEFAULT_TRUSTMANAGER_PROVIDER = "SunJSSE";
    private static final String DEFAULT_TRUSTMANAGER_ALGORITHM = "PKIX";

    public WhitelistTrustManagerFactory(Collection<String> whitelistedFingerprints) {
        this(new WhitelistTrustManager(whitelistedFingerprints));
    }

    protected WhitelistTrustManagerFactory(WhitelistTrustManager whitelistTrustManager) {
        // The prebuilt composite is the single trust manager the SPI returns from
        // getTrustManagers.
        super(new ListedTrustManagerFactorySpi(whitelistTrustManager),
                Security.getProvider(DEFAULT_TRUSTMANAGER_PROVIDER),
                DEFAULT_TRUSTMANAGER_ALGORITHM);
    }

    /**
     * A composite trust manager that manages a collection of TrustManagers, each of which might trust (or not trust) a
     * certificate or certificate chain.
     *
     * It also adds a fingerprint based trust manager for the whitelisted fingerprints.
     */
    protected static class WhitelistTrustManager extends CompositeTrustManager {

        private static final String JRE_DEFAULT_TRUSTMANAGER = "JRE Keystore/TrustManager";
        private static final String FINGERPRINT_TRUSTMANAGER = "Fingerprint Whitelist";

        private static final String MAC_KEYCHAIN_KEYSTORE_TYPE = "KeychainStore";
        private static final String MAC_KEYCHAIN_KEYSTORE_PROVIDER = "Apple";

        private static final String WINDOWS_ROOT_CERTS_KEYSTORE_TYPE = "Windows-ROOT";
        private static final String WINDOWS_PERSONAL_CERTS_KEYSTORE_TYPE = "Windows-MY";

        private static final Logger log = LoggerFactory.getLogger(WhitelistTrustManager.class);

        public WhitelistTrustManager(Collection<String> whitelistedFingerprints) {
            // The members are assembled in a static helper because the list must exist before the
            // super constructor call, which has to come first.
            super(createDefaultTrustManagerList(whitelistedFingerprints));
        }

        /**
         * create a list of trust managers in the order they are checked:
         * <ol>
         *  <li>JVM Certificate TrustManager/Keystore</li>
         *  <li>Underlying platform TrustStores
         *      <ol>
         *          <li>Windows Keyring Certificates</li>
         *          <li>Mac Keychain Certificates</li>
         *      </ol>
         *  </li>
         *  <li>Fingerprints of certificates that are trusted</li>
         * </ol>
         *
         * @param whitelistedFingerprints fingerprints of certificates that are trusted
         * @return List of TrustManagers in precedence order
         */
        private static List<Pair<String, X509TrustManager>> createDefaultTrustManagerList(Collection<String> whitelistedFingerprints) {
            List<Pair<String, X509TrustManager>> defaultList = new ArrayList<>();

            // A null from either creator is still added here, and the composite constructor
            // filters it out.
            defaultList.add(Pair.of(JRE_DEFAULT_TRUSTMANAGER, createDefaultX509TrustManager()));
            defaultList.addAll(createUnderlyingPlatformX509TrustManagers());
            defaultList.add(Pair.of(FINGERPRINT_TRUSTMANAGER, createFingerprintTrustManager(whitelistedFingerprints)));

            return defaultList;
        }

        private static X509TrustManager createDefaultX509TrustManager() {
            try {
                // null keystore pulls cacerts (usually found in lib/security/cacerts)
                final TrustManagerFactory defaultTrustManagerFactory =  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                defaultTrustManagerFactory.init((KeyStore) null);
                // Returns the first X509TrustManager the factory produced, or null if there is
                // none.
                for (TrustManager tm : defaultTrustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager)tm;
                    }
                }
                return null;
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                log.warn("Failed to create default trust manager / keystore", e);
                // A failure is logged and mapped to null, so setup continues with the remaining
                // trust managers.
                return null;
            }
        }

        private static List<Pair<String, X509TrustManager>> createUnderlyingPlatformX509TrustManagers() {
            // On macOS one keychain store is read. On Windows both the root and the personal
            // stores are read, root first.
            if (SystemProperties.isOs(Os.Macintosh)) {
                return createTrustManagers(MAC_KEYCHAIN_KEYSTORE_TYPE, MAC_KEYCHAIN_KEYSTORE_PROVIDER);
            } else if (SystemProperties.isOs(Os.Windows)) {
                return ImmutableList.<Pair<String, X509TrustManager>>builder()
                        .addAll(createTrustManagers(WINDOWS_ROOT_CERTS_KEYSTORE_TYPE, null))
                        .addAll(createTrustManagers(WINDOWS_PERSONAL_CERTS_KEYSTORE_TYPE, null))
                        .build();
            }

            // Other systems add no platform managers and rely on the JRE store and the
            // fingerprints only.
            return Collections.emptyList();
        }

        // create TrustManagers from OS platform/provider KeyStores
        private static List<Pair<String, X509TrustManager>> createTrustManagers(String type, String provider) {
            KeyStore ks = null;
            TrustManagerFactory defaultTrustManagerFactory = null;

            try {
                if (provider == null) {
                    // A null provider uses the standard KeyStore lookup across the installed
                    // providers, which is how the Windows stores are requested.
                    ks = KeyStore.getInstance(type);
                } else {
                    ks = KeyStore.getInstance(type, provider);
                }
                // Loading with a null stream and password reads the platform store's own contents
                // rather than a file.
                ks.load(null, null);

                defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                defaultTrustManagerFactory.init(ks);
            } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | NoSuchProviderException e) {
                log.warn("Failed to create platform trust manager / keystore", e);
                // Any failure in loading or initializing yields an empty list, so a store type
                // that is unavailable on the platform does not stop construction.
                return Collections.emptyList();
            }

            // pair each trust manager with its keystore type
            List<Pair<String, X509TrustManager>> platformTrustManagers =
                    Arrays.asList(defaultTrustManagerFactory.getTrustManagers()).stream()
                            .filter(tm -> tm instanceof X509TrustManager)
                            .map(t -> Pair.of(type, (X509TrustManager) t))
                            .collect(Collectors.toList());
            log.debug("acquired {} OS/Platform X509TrustManger(s)", platformTrustManagers.size());
            return platformTrustManagers;
        }

        private static X509TrustManager createFingerprintTrustManager(final Collection<String> trustedFingerprints) {
            // An empty whitelist yields null instead of a fingerprint manager, leaving that slot
            // to be filtered out by the composite.
            if (trustedFingerprints.isEmpty()) {
                return null;
            }

            // Netty's FingerprintTrustManagerFactory trusts certificates whose fingerprint appears
            // in this collection.
            FingerprintTrustManagerFactory fingerpintTrustManagerFactory = new FingerprintTrustManagerFactory(trustedFingerprints);
            for (TrustManager tm : fingerpintTrustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager)tm;
                }
            }
            return null;
        }
    }


    // This trust manager factory simply returns an array of trust managers specified in the constructor.
    private static class ListedTrustManagerFactorySpi extends TrustManagerFactorySpi {

        /**
         * The array is held as given, and engineGetTrustManagers returns this same array on each
         * call.
         */
        private final TrustManager[] trustManagers;

        public ListedTrustManagerFactorySpi(TrustManager... trustManagers) {
            this.trustManagers = trustManagers;
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return trustManagers;
        }

        /**
         * Init calls are ignored, so calling TrustManagerFactory.init on this factory leaves the
         * prebuilt managers unchanged.
         */
        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            // no-op..
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            // no-op..
        }
    }
}
