// Stand-in for the OZ report viewer SDK's response wrapper (the SDK cannot be had): reads the
// status, headers and body of an Apache HttpClient response.
package oz.util;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpClientResponse {
    private final HttpResponse response;
    private String body;

    public HttpClientResponse(HttpResponse response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    public String getResponseBodyAsString() {
        if (body == null) {
            try {
                body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                body = "";
            }
        }
        return body;
    }

    public Header[] getResponseHeaders() {
        return response.getAllHeaders();
    }
}
