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

class TrustAllSslSocketFactory extends SSLSocketFactory {
    SSLContext sslContext;
    final HttpTotoRequestPoster poster;

    public TrustAllSslSocketFactory(HttpTotoRequestPoster poster, KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        this.poster = poster;
        sslContext = SSLContext.getInstance("TLS");
        TrustAllCertificates trustAllCerts = new TrustAllCertificates(this);
        sslContext.init(null, new TrustManager[]{trustAllCerts}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
