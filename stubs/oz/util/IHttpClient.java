// Stand-in for the OZ report viewer SDK's HTTP client interface (the SDK cannot be had); the
// viewer makes the class named by the system property USER_HTTP_CLIENT.
package oz.util;

public interface IHttpClient {
    void close();
    int readBytes(byte[] buffer);
    boolean Download(String url);
    boolean DoGet(String url);
    boolean DoPost(String url, String param);
    String GetResponseBodyAsString();
}
