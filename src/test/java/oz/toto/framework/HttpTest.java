/*
 * Builds the viewer's HTTP classes by reflection from the class names in system properties, then
 * checks their downloads, GETs and POSTs and the page-driven send. make requires each class to
 * have a no-argument constructor. As the expected strings show, the echo path answers the method,
 * query, X-Test header and body separated by spaces, with null for a missing value.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.util.WebResourceUtil;
import oz.util.IHttpClient;
import oz.util.IHttpRequestPoster;

/** The viewer's HTTP classes, made by the names OZTotoWebView puts in the system properties. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private TestApp app;

    @Before
    public void loadApp() throws Exception {
        app = new TestApp(TestApp.ONLINE);
        app.files.put("data.txt", "remote".getBytes(StandardCharsets.UTF_8));
        app.load();
    }

    @After
    public void stop() {
        System.clearProperty("OZ_HTTP_REQUEST_TIMEOUT");
        app.stop();
    }

    private static Object make(String property) throws Exception {
        return Class.forName(System.getProperty(property)).getDeclaredConstructor().newInstance();
    }

    private static String read(IHttpClient client) {
        // Takes one readBytes call into a 100-byte buffer. The bodies here are shorter than that,
        // so one read is treated as the whole body.
        byte[] buffer = new byte[100];
        int n = client.readBytes(buffer);
        return new String(buffer, 0, n, StandardCharsets.UTF_8);
    }

    @Test
    public void clientDownloadsFromTheCacheOrTheUrlAndGetsAndPosts() throws Exception {
        // Cache location: dataDir/toto/, then the sanitized app URL, then /cache/ and the file
        // name. The test writes this file later.
        File cached = new File(WebResourceUtil.dataDir + "/toto/" + ManifestLoader.sanitizeDomain(app.url) + "/cache/data.txt");
        IHttpClient client = (IHttpClient) make("USER_HTTP_CLIENT");
        assertTrue(client.Download(app.url + "/data.txt?v=1"));
        assertEquals("remote", read(client));
        client.close();
        assertFalse(((IHttpClient) make("USER_HTTP_CLIENT")).Download(app.url + "/none.txt"));

        // With a file at the cache path, Download of the same name is expected to read that file
        // and not the server's "remote".
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        client = (IHttpClient) make("USER_HTTP_CLIENT");
        assertTrue(client.Download(app.url + "/data.txt"));
        assertEquals("cached", read(client));
        client.close();

        assertTrue(client.DoGet(app.url + "/echo?q=1"));
        assertEquals("GET q=1 null ", client.GetResponseBodyAsString());
        // In the posted body, the space in b is form-encoded as "+" and the part without "=" is
        // dropped.
        assertTrue(client.DoPost(app.url + "/echo", "a=1&b=x y&bad"));
        assertEquals("POST null null a=1&b=x+y", client.GetResponseBodyAsString());

        // A failed GET answers false, and its body carries the error text.
        assertFalse(client.DoGet(app.url + "/missing"));
        assertTrue(client.GetResponseBodyAsString().contains("; Error Message="));
        // Nothing is expected to listen on port 1, so the connection fails and DoGet answers
        // false.
        assertFalse(client.DoGet("http://127.0.0.1:1/"));
    }

    @Test
    public void posterSendsBytesAndFilesWithItsHeadersAndTimeout() throws Exception {
        // Set before make so the poster's request gets 4321 as its socket timeout; stop clears the
        // property again.
        System.setProperty("OZ_HTTP_REQUEST_TIMEOUT", "4321");
        HttpTotoRequestPoster poster = (HttpTotoRequestPoster) make("USER_REQUEST");
        assertEquals(500, poster.QueryStatusCode());
        assertTrue(poster.OpenRequest(app.url + "/echo", true));
        assertEquals(4321, poster.post.getParams().getIntParameter("http.socket.timeout", 0));
        assertTrue(poster.SetRequestMethod("POST"));
        assertTrue(poster.SetRequestHeader("X-Test", "yes"));
        // The length argument 4 limits the body to "body".
        assertTrue(poster.SendRequest("body and more".getBytes(), 4));
        assertEquals(200, poster.QueryStatusCode());
        byte[] buffer = new byte[100];
        int n = poster.getBytes(buffer, buffer.length);
        assertEquals("POST null yes body", new String(buffer, 0, n));
        poster.CloseInput();

        File file = File.createTempFile("request", ".bin");
        Files.write(file.toPath(), "from file".getBytes());
        IHttpRequestPoster second = (IHttpRequestPoster) make("USER_REQUEST");
        assertTrue(second.OpenRequest(app.url + "/echo", false));
        assertTrue(second.SendRequestFile(file.getPath()));
        n = second.getBytes(buffer, buffer.length);
        assertEquals("POST null null from file", new String(buffer, 0, n));
        second.CloseInput();
        assertFalse(second.SendRequestFile(file.getPath() + ".missing"));

        HttpTotoRequestPoster missing = (HttpTotoRequestPoster) make("USER_REQUEST");
        // OpenRequest succeeds even for a missing path. The failure appears at SendRequest with
        // status 404, and CloseInput leaves the request aborted.
        assertTrue(missing.OpenRequest(app.url + "/missing", false));
        assertFalse(missing.SendRequest(new byte[0], 0));
        assertEquals(404, missing.QueryStatusCode());
        missing.CloseInput();
        assertTrue(missing.post.isAborted());
    }

    /**
     * Records the last URL and has the page call send with success id "ok" and error id "err". It
     * then waits through awaitPage for a newer URL and requires that URL to be an applyAsyncReturn
     * call.
     */
    private String send(JSONObject params) throws Exception {
        String before = TestApp.lastUrl(app.view);
        app.call("OZTotoHttpClient", 3, "send", params, "ok", "err");
        String url = app.awaitPage(before);
        assertTrue(url, url.startsWith("javascript:OZTotoFramework.applyAsyncReturn("));
        return url;
    }

    @Test
    public void pageSendsGetAndPostWithStorageAndExportData() throws Exception {
        app.init();
        app.bind("OZTotoStorage", 1);
        app.bind("OZTotoStorageData", 2);
        app.bind("OZTotoHttpClient", 3);
        app.bind("OZExportData", 4);
        app.call("OZTotoStorage", 1, "put", "c", "k", "a b&c");
        Files.write(new File(WebResourceUtil.getExportDir(), "report.pdf").toPath(), "PDF!".getBytes());
        // Storage and export values are passed as references by __class__ and __id__ plus their
        // category and key or filename, and the client reads their contents.
        JSONObject stored = new JSONObject().put("__class__", "TotoStorageData").put("__id__", 2).put("category", "c").put("key", "k");
        JSONObject exported = new JSONObject().put("__class__", "OZExportData").put("__id__", 4).put("filename", "report.pdf");

        String get = send(new JSONObject().put("url", app.url + "/echo")
            .put("data", new JSONObject().put("s", stored).put("n", 1)));
        assertTrue(get, get.startsWith("javascript:OZTotoFramework.applyAsyncReturn('ok',{"));
        assertTrue(get, get.contains("\"statusCode\":200"));
        // "a b&c" is form-encoded as a+b%26c. JSONObject does not fix key order, so both orders
        // are accepted.
        assertTrue(get, get.contains("GET s=a+b%26c&n=1") || get.contains("GET n=1&s=a+b%26c"));

        String post = send(new JSONObject().put("url", app.url + "/echo").put("type", "post")
            .put("data", new JSONObject().put("s", stored).put("e", exported).put("p", "x y&z=1").put("o", new JSONObject().put("a", "1").put("b", "2"))));
        // responseText is cut from the first "{" to the last ")" of the javascript: URL.
        String body = new JSONObject(post.substring(post.indexOf('{'), post.lastIndexOf(')'))).getString("responseText");
        assertTrue(body, body.contains("s=a+b%26c"));
        // The export file is sent Base64-encoded, the nested object o becomes its own pairs
        // a=1&b=2, and p is form-encoded.
        assertTrue(body, body.contains("e=" + Base64.getEncoder().encodeToString("PDF!".getBytes())));
        assertTrue(body, body.endsWith("&p=x+y%26z%3D1&a=1&b=2"));

        stored.put("key", "none");
        // An unknown storage key makes the request fail through "err".
        String unread = send(new JSONObject().put("url", app.url + "/echo").put("type", "post").put("data", new JSONObject().put("s", stored)));
        assertTrue(unread, unread.startsWith("javascript:OZTotoFramework.applyAsyncReturn('err',"));

        String failed = send(new JSONObject().put("url", app.url + "/missing"));
        // A 404 answers "err" with an object whose first key is msg.
        assertTrue(failed, failed.startsWith("javascript:OZTotoFramework.applyAsyncReturn('err',{\"msg\":"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
