/*
 * Adapts Apache HttpClient's SSLSocketFactory so that its sockets come from a TLS SSLContext whose
 * only trust manager is a PlatformTrustManager. The superclass is still built from the given
 * truststore, but both createSocket overrides return sockets from sslContext's own factory.
 */
package oz.toto.framework;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

class PlatformSslSocketFactory extends SSLSocketFactory {
    SSLContext sslContext;
    final HttpTotoRequestPoster poster;

    public PlatformSslSocketFactory(HttpTotoRequestPoster poster, KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        this.poster = poster;
        sslContext = SSLContext.getInstance("TLS");
        PlatformTrustManager trustManager = new PlatformTrustManager(this);
        // Only the PlatformTrustManager is supplied. Passing null for key managers and randomness
        // leaves those to the provider's defaults.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket to host:port. autoClose makes closing the
        // TLS socket also close the underlying one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects later.
        return sslContext.getSocketFactory().createSocket();
    }
}
