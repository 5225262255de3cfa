/*
 * Combines several named X509 trust managers into one whose server check passes as soon as any
 * member accepts the chain. The constructor drops entries with a null manager and requires at
 * least one to remain. A server check first rejects a chain with any certificate outside its
 * validity window, then tries the members in list order. getAcceptedIssuers concatenates the
 * issuers of all members.
 */
package com.renrilin.ssl;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;
import com.google.common.base.Preconditions;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that will always trust certificates that pass at least one of its composed TrustManagers
 */
class CompositeTrustManager implements X509TrustManager {

    private static final Logger log = LoggerFactory.getLogger(CompositeTrustManager.class);

    private final List<Pair<String, X509TrustManager>> trustManagerList;

    protected CompositeTrustManager(List<Pair<String, X509TrustManager>> trustManagerList) {
        // Removing null managers here lets the loops below call getTwo() without null checks.
        this.trustManagerList = trustManagerList.stream().filter(p -> p.getTwo() != null)
                .collect(Collectors.toList());
        // Throws IllegalStateException if the list was empty or every entry held a null manager.
        Preconditions.checkState(this.trustManagerList.size() > 0);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // check certificate validity
        for (X509Certificate c : chain) {
            try {
                // Validity is checked against the current time before any trust decision, so an
                // expired certificate fails even if a member would trust it.
                c.checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                log.info("Certificate is not valid: {}", e);
                throw e;
            }
        }

        // check certificate trust via the composed trust managers
        Optional<CertificateException> mostRecentException = Optional.empty();

        for (Pair<String, X509TrustManager> namedTrustManager : trustManagerList) {
            try {
                namedTrustManager.getTwo().checkServerTrusted(chain, authType);
                log.debug("TrustManager '{}' trusts chain", namedTrustManager.getOne());
                // The first member that accepts the chain ends the check, and later members are
                // not consulted.
                return;
            } catch(CertificateException e) {
                mostRecentException = Optional.of(e);
                log.debug("TrustManager '{}' does not trust chain", namedTrustManager.getOne());
            } catch (RuntimeException e) {
                // A member that throws a runtime exception is skipped without updating the
                // recorded exception.
                log.debug("TrustManager '{}' not properly configured and could not evaluate chain", namedTrustManager.getOne(), e);
            }
        }

        // no trust managers trust this certificate
        throw mostRecentException.orElseGet(() -> new CertificateException("No properly configured trust managers to evaluate certificate"));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManagerList.stream().map(Pair::getTwo)
                .map(X509TrustManager::getAcceptedIssuers)
                .flatMap(Arrays::stream)
                .toArray(X509Certificate[]::new);
    }

}
