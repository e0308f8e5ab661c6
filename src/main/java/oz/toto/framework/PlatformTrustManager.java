/*
 * Looks up the platform's default X509 trust manager once, at construction, and forwards client
 * and server chain checks to it. If lookup fails, platformTrustManager stays null for the object's
 * life. Every check then throws CertificateException and no issuers are reported.
 * PlatformSslSocketFactory installs one of these as its SSLContext's only trust manager.
 */
package oz.toto.framework;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is delegated to the platform's default X509 trust manager.
 */
class PlatformTrustManager implements X509TrustManager {
    final PlatformSslSocketFactory owner;
    /**
     * Final and set once by defaultTrustManager; null means no platform manager was found.
     */
    private final X509TrustManager platformTrustManager;

    PlatformTrustManager(PlatformSslSocketFactory owner) {
        this.owner = owner;
        this.platformTrustManager = defaultTrustManager();
    }

    /**
     * Takes the first X509TrustManager that the default-algorithm factory offers and ignores any
     * others.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (GeneralSecurityException e) {
            // GeneralSecurityException covers both the missing-algorithm and the keystore failures
            // from getInstance and init. Either one is printed and then ends in the null return.
            e.printStackTrace();
        }
        // Null when the factory fails or offers no X509 manager. Every check then fails in
        // requireTrustManager.
        return null;
    }

    /**
     * Without a platform manager, every chain is rejected by throwing. None is accepted.
     */
    private X509TrustManager requireTrustManager() throws CertificateException {
        if (this.platformTrustManager == null) {
            throw new CertificateException("No default X509TrustManager available");
        }
        return this.platformTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A CertificateException from the platform manager passes through unchanged, so a rejected
        // chain ends the handshake.
        requireTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        requireTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (this.platformTrustManager == null) {
            // An empty array, not null, when no platform manager was found.
            return new X509Certificate[0];
        }
        // The platform manager's array is returned as it is.
        return this.platformTrustManager.getAcceptedIssuers();
    }
}
