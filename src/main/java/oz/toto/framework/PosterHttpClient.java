/*
 * Apache DefaultHttpClient set up for an HttpTotoRequestPoster. It takes the socket timeout from
 * the poster when it builds its params. Its connection manager registers plain http on port 80 and
 * https on port 443, with the https socket factory chosen by the poster's verifyHostname flag.
 */
package oz.toto.framework;

import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class PosterHttpClient extends DefaultHttpClient {
    final HttpTotoRequestPoster poster;

    PosterHttpClient(HttpTotoRequestPoster poster) {
        super();
        this.poster = poster;
    }

    @Override
    protected HttpParams createHttpParams() {
        final HttpParams httpParams = new BasicHttpParams();
        // A timeout of zero or less leaves the library default, so the -1 from a missing system
        // property sets no socket timeout here.
        if (poster.timeout > 0) {
            HttpConnectionParams.setSoTimeout(httpParams, poster.timeout);
            httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, poster.timeout);
        }
        return httpParams;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SSLSocketFactory socketFactory = null;
        // Without verification, https uses the poster's own factory, whose certificates the
        // platform's trust manager checks; the host name is checked as well.
        if (!poster.verifyHostname) {
            // The factory gets a fresh empty KeyStore of the default type. If the store or the
            // factory cannot be created, socketFactory stays null and https falls back to
            // SSLSocketFactory.getSocketFactory().
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                socketFactory = new PlatformSslSocketFactory(poster, trustStore);
                socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            } catch (Exception e) {
            }
        }

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // When verifyHostname is true no custom factory is built, so https uses the library's
        // default factory.
        if (socketFactory != null) {
            registry.register(new Scheme("https", socketFactory, 443));
        } else {
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        }
        // The thread-safe manager gets a second params object from createHttpParams, which carries
        // the same timeout.
        return new ThreadSafeClientConnManager(createHttpParams(), registry);
    }
}
