/*
 * Builds Apache HttpClient instances from timeouts, a redirect flag, an optional proxy and an
 * SslValidationStrategy. buildHttpClient first creates a RequestConfig from the injected supplier
 * and hands it to the wrapped ClientBuilder. It then lets the strategy contribute a connection
 * manager with its own socket factory registry before building. The ClientBuilder is shared by
 * every call and starts over with a fresh HttpClientBuilder after each build. Strategies compare
 * by class and by their constructor argument, so two instances built from equal inputs are equal.
 */
package com.renrilin.http;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.ssl.WhitelistHostnameVerifier;
import com.renrilin.ssl.WhitelistTrustManagerFactory;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

public class HttpClientFactory {
    /**
     * Called once per buildHttpClient so each client gets a new RequestConfig.Builder; the default
     * is RequestConfig::custom.
     */
    private final Supplier<RequestConfig.Builder> requestConfigBuilderSupplier;
    private final ClientBuilder clientBuilder;

    public HttpClientFactory() {
        this(RequestConfig::custom, new ClientBuilder());
    }

    @VisibleForTesting
    HttpClientFactory(final Supplier<RequestConfig.Builder> requestConfigBuilderSupplier, final ClientBuilder clientBuilder) {
        this.requestConfigBuilderSupplier = requestConfigBuilderSupplier;
        this.clientBuilder = clientBuilder;
    }

    /**
     * Builds and configures an HTTP client based on the given parameters.
     *
     * @param connectTimeout the timeout, in ms, for connecting
     * @param socketTimeout the timeout, in ms, to wait for a read
     * @param allowRedirects true if redirects should be followed; false to not follow redirects
     * @param sslValidationStrategy a strategy controlling how SSL validation is performed
     * @param proxyAddress the proxy to be used; optional (absent means a direct connection)
     * @return the built client
     */
    public CloseableHttpClient buildHttpClient(
        final int connectTimeout,
        final int socketTimeout,
        final boolean allowRedirects,
        final SslValidationStrategy sslValidationStrategy,
        final Optional<HostAndPort> proxyAddress) {

        final RequestConfig.Builder requestConfigBuilder = requestConfigBuilderSupplier.get();
        // Compression is always enabled; the timeouts are passed through unchanged, in
        // milliseconds.
        requestConfigBuilder.setContentCompressionEnabled(true);
        requestConfigBuilder.setConnectTimeout(connectTimeout);
        requestConfigBuilder.setSocketTimeout(socketTimeout);
        // An absent proxy leaves the request config without one, so the client connects directly.
        proxyAddress.map(this::toHttpHost).ifPresent(requestConfigBuilder::setProxy);
        clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());

        if (!allowRedirects) {
            // Otherwise redirects stay enabled, which is the HttpClientBuilder default.
            clientBuilder.disableRedirectHandling();
        }

        try {
            // The standard strategy returns empty, so the builder keeps its own default connection
            // manager; the other strategies replace it.
            sslValidationStrategy.buildHttpClientConnectionManager()
                    .ifPresent(clientBuilder::setConnectionManager);

        } catch (final GeneralSecurityException exception) {
            // Checked security failures are rethrown unchecked, and clientBuilder.build is not
            // reached.
            throw new DebugRuntimeException("Unable to build HTTP client", exception);
        }

        return clientBuilder.build();
    }

    private HttpHost toHttpHost(final HostAndPort hostAndPort) {
        // Without a port the HttpHost is created with none set, so the scheme's default port
        // applies; "proxy:8080" keeps 8080.
        if (hostAndPort.hasPort()) {
            return new HttpHost(hostAndPort.getHost(), hostAndPort.getPort());
        }

        return new HttpHost(hostAndPort.getHost());
    }

    /**
     * Opaque strategy that controls how SSL validation is performed during HTTPS client requests.
     */
    public abstract static class SslValidationStrategy {

        /**
         * Empty means the client's default connection handling applies.
         */
        protected abstract Optional<HttpClientConnectionManager> buildHttpClientConnectionManager()
                throws GeneralSecurityException;

        public static SslValidationStrategy standard() {
            return new StandardSslValidationStrategy();
        }

        public static SslValidationStrategy noValidation() {
            return new NoVerificationSslValidationStrategy();
        }

        public static SslValidationStrategy sniDisabled(final HostnameVerifier hostnameVerifier) {
            return new SniDisabledSslValidationStrategy(hostnameVerifier);
        }

        public static SslValidationStrategy whitelist(final Collection<String> trustedFingerprints) {
            return new WhitelistSslValidationStrategy(trustedFingerprints);
        }
    }

    private static class StandardSslValidationStrategy extends SslValidationStrategy {

        @Override
        protected Optional<HttpClientConnectionManager> buildHttpClientConnectionManager() {
            // Leaves the client's default TLS setup, trust store and host name checks in place.
            return Optional.empty();
        }

        @Override
        public int hashCode() {
            // All instances are equal, so a constant hash is consistent with equals.
            return 1;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            return true;
        }
    }

    private static class NoVerificationSslValidationStrategy extends SslValidationStrategy {

        @Override
        protected Optional<HttpClientConnectionManager> buildHttpClientConnectionManager()
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

            // Throws IllegalStateException before any TLS setup when SystemProperties.isPrdEnv()
            // is true.
            Preconditions.checkState(!SystemProperties.isPrdEnv(), "SSL verification must always be enabled in production!");

            // Accepts every certificate chain, and the NoopHostnameVerifier below accepts every
            // host name, so HTTPS connects without certificate or name checks.
            final TrustStrategy everythingIsValid = (chain, authType) -> true;

            final SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial(everythingIsValid)
                    .build();

            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslContext, new NoopHostnameVerifier()))
                    .build();

            // BasicHttpClientConnectionManager manages a single connection, so a client built this
            // way serves one request at a time.
            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry));
        }

        @Override
        public int hashCode() {
            return 1;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            return true;
        }
    }

    private static class SniDisabledSslValidationStrategy extends SslValidationStrategy {

        private final HostnameVerifier hostnameVerifier;

        public SniDisabledSslValidationStrategy(final HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
        }

        @Override
        protected Optional<HttpClientConnectionManager> buildHttpClientConnectionManager()
                throws NoSuchAlgorithmException {

            // Uses the JVM default SSLContext, so trust comes from the default trust store while
            // the supplied verifier checks host names.
            final SSLContext sslContext = SSLContext.getDefault();

            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslContext, hostnameVerifier) {

                        @Override
                        public Socket connectSocket(
                                final int connectTimeout,
                                final Socket socket,
                                final HttpHost host,
                                final InetSocketAddress remoteAddress,
                                final InetSocketAddress localAddress,
                                final HttpContext context)
                                        throws IOException {

                            // Passes a new HttpHost built from an empty name instead of the
                            // requested host, while the timeout, remoteAddress, localAddress and
                            // context go through unchanged, so the TCP target is still the
                            // resolved address.
                            return super.connectSocket(connectTimeout, socket, new HttpHost(""), remoteAddress,
                                    localAddress, context);
                        }

                    })
                    .build();

            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry));
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hash and equality both follow the verifier, and null is allowed.
            result = prime * result + (hostnameVerifier == null ? 0 : hostnameVerifier.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final SniDisabledSslValidationStrategy other = (SniDisabledSslValidationStrategy)obj;
            if (hostnameVerifier == null) {
                if (other.hostnameVerifier != null) {
                    return false;
                }
            } else if (!hostnameVerifier.equals(other.hostnameVerifier)) {
                return false;
            }
            return true;
        }
    }

    private static class WhitelistSslValidationStrategy extends SslValidationStrategy {

        private final Collection<String> trustedFingerprints;

        public WhitelistSslValidationStrategy(final Collection<String> trustedFingerprints) {
            this.trustedFingerprints = trustedFingerprints;
        }

        @Override
        protected Optional<HttpClientConnectionManager> buildHttpClientConnectionManager()
                throws KeyManagementException, NoSuchAlgorithmException  {

            // Trust decisions come from the trust managers of a WhitelistTrustManagerFactory built
            // over the given fingerprints.
            final TrustManagerFactory trustManagerFactory = new WhitelistTrustManagerFactory(trustedFingerprints);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContexts.custom().build();
            // Re-initializes the context with those trust managers; null key managers mean no
            // client certificate is offered, and null randomness lets the platform pick its
            // default source.
            sslContext.init(null, trustManagers, null);

            // The same fingerprints also drive host name verification through
            // WhitelistHostnameVerifier.
            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslContext,
                            new WhitelistHostnameVerifier(trustedFingerprints)))
                    .build();

            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry));
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Equality and hash use the fingerprint collection's own equals and hashCode.
            result = prime * result + (trustedFingerprints == null ? 0 : trustedFingerprints.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final WhitelistSslValidationStrategy other = (WhitelistSslValidationStrategy)obj;
            if (trustedFingerprints == null) {
                if (other.trustedFingerprints != null) {
                    return false;
                }
            } else if (!trustedFingerprints.equals(other.trustedFingerprints)) {
                return false;
            }
            return true;
        }

    }

    /**
     * We define our builder as a separate class so we may inject a test builder that does
     * nothing.  This allows us a way to configure settings not easily queryable later, such as
     * the connection manager.
     */
    static class ClientBuilder {

        /**
         * Replaced after every build, so it only ever holds settings for the client being
         * assembled.
         */
        private HttpClientBuilder apacheBuilder;

        public ClientBuilder() {
            this.apacheBuilder = HttpClients.custom();
        }

        public void disableRedirectHandling() {
            apacheBuilder.disableRedirectHandling();
        }

        public void setDefaultRequestConfig(final RequestConfig config) {
            apacheBuilder.setDefaultRequestConfig(config);
        }

        public void setConnectionManager(final HttpClientConnectionManager manager) {
            apacheBuilder.setConnectionManager(manager);
        }

        public CloseableHttpClient build() {
            final CloseableHttpClient client = apacheBuilder.build();
            // Without this reset, a disableRedirectHandling call or a connection manager set for
            // one client would remain on the builder for the next.
            apacheBuilder = HttpClients.custom();
            return client;
        }
    }

}
