// Stand-in for the OZ report viewer SDK's request poster interface (the SDK cannot be had); the
// viewer makes the class named by the system property USER_REQUEST.
package oz.util;

public interface IHttpRequestPoster {
    int getBytes(byte[] buf, int bufLength);
    void CloseInput();
    boolean OpenRequest(String url, boolean verifyHostname);
    boolean SetRequestMethod(String method);
    boolean SetRequestHeader(String name, String value);
    int QueryStatusCode();
    boolean SendRequest(byte[] buf, int bufLength);
    boolean SendRequestFile(String fileName);
}
