/*
 * A DefaultHttpClient whose default parameters take both the connect timeout and the socket read
 * timeout from the owning HttpTotoClient's timeout field, in milliseconds.
 */
package oz.toto.framework;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class TotoHttpClient extends DefaultHttpClient {
    final HttpTotoClient client;

    TotoHttpClient(HttpTotoClient client) {
        super();
        this.client = client;
    }

    @Override
    protected HttpParams createHttpParams() {
        final HttpParams httpParams = new BasicHttpParams();
        // Both timeouts share one value. A timeout of 0 means HttpConnectionParams waits without
        // limit.
        HttpConnectionParams.setConnectionTimeout(httpParams, client.timeout);
        HttpConnectionParams.setSoTimeout(httpParams, client.timeout);
        return httpParams;
    }
}
