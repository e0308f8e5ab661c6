/*
 * Robolectric tests that call the WebViewClient and WebChromeClient installed on the app view's
 * WebView directly, without loading real pages. Before each test a fresh TestApp runs the packaged
 * app at URL and waits for its first page; the client is then read from the WebView's shadow, and
 * the app is stopped after the test. The tests check which requests are answered locally and which
 * are left to the WebView, how page callbacks move the progress bar and clear history, and how
 * tel: links are handed to the dialer.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.util.WebResourceUtil;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    private static final String URL = "http://packaged.test/app";
    private TestApp app;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void loadPackagedApp() throws Exception {
        app = new TestApp("{}");
        app.view.run(URL);
        app.awaitPage(null);
        webView = app.view.getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Reads the response's whole data and decodes it as UTF-8, so bodies can be compared as
     * strings.
     */
    private String body(WebResourceResponse response) {
        return new String(WebResourceUtil.readAllBytes(response.getData()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesUnderTheAppUrlComeFromTheCache() {
        // The query string plays no part in the lookup: index.html?v=2 still gives the packaged
        // page.
        WebResourceResponse page = client.shouldInterceptRequest(webView, URL + "/www/index.html?v=2");
        assertEquals("text/html", page.getMimeType());
        assertEquals("<html><body>packaged</body></html>", body(page));
        assertEquals("image/png", client.shouldInterceptRequest(webView, URL + "/www/img/logo.png").getMimeType());

        // A null answer lets the WebView load the URL itself. That happens for a file that is not
        // packaged, a path that climbs out of the app URL with "..", and a different host.
        assertNull(client.shouldInterceptRequest(webView, URL + "/www/missing.html"));
        assertNull(client.shouldInterceptRequest(webView, URL + "/../archive/www.zip"));
        assertNull(client.shouldInterceptRequest(webView, "http://other.test/www/index.html"));

        WebResourceResponse script = client.shouldInterceptRequest(webView, URL + "/lib/oztotoframework.js");
        assertTrue(body(script).contains("_toto_interface_"));
    }

    @Test
    public void progressBarFollowsThePageAndHistoryIsClearedAfterAReload() throws Exception {
        client.onPageStarted(webView, URL + "/www/index.html", null);
        assertEquals(View.VISIBLE, app.view.progressBar.getVisibility());
        // onProgressChanged takes 0 to 100 and the bar holds that value times 100: 45 gives 4500,
        // and a finished page sets 10000.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 45);
        assertEquals(4500, app.view.progressBar.getProgress());
        client.onPageFinished(webView, URL + "/www/index.html");
        assertEquals(10000, app.view.progressBar.getProgress());
        assertEquals(View.INVISIBLE, app.view.progressBar.getVisibility());
        // The first page finishing after start-up must leave the history alone.
        assertFalse(shadowOf(webView).wasClearHistoryCalled());

        // Running again with a start path sets up a reload. Only the finish of that path
        // (logo.png) clears the history and resets pendingReload.
        app.view.run(URL, "www/img/logo.png");
        app.awaitPage(URL + "/www/index.html");
        client.onPageFinished(webView, URL + "/www/img/logo.png");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertFalse(app.view.pendingReload);
    }

    @Test
    public void telLinksOpenTheDialer() {
        // A tel: URL is claimed (true) and sent as an ACTION_DIAL intent carrying the same URI. An
        // app URL returns false, so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123"));
        Intent dial = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, URL + "/www/index.html"));
    }
}
