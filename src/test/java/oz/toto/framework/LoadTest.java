package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    private HttpServer server;
    private String appUrl;

    @Before
    public void serveApp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/toto.manifest.js", exchange -> {
            byte[] body = "{\"home\":{\"online\":\"index.html\"},\"navigator\":{\"visible\":true}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        appUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static String waitForPage(OZTotoWebView view) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getWebView() != null && shadowOf(view.getWebView()).getLastLoadedUrl() != null) {
                return shadowOf(view.getWebView()).getLastLoadedUrl();
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void runLoadsTheRemoteManifestsOnlinePageAndRefusesAnEmptyUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OZTotoWebView view = new OZTotoWebView(activity);
        activity.setContentView(view);

        view.run(appUrl + "/");

        assertEquals(appUrl + "/index.html", waitForPage(view));
        assertTrue(view.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(view.getWebView().getSettings().getUserAgentString().endsWith("OZTotoFramework/1.4.0.3"));

        view.run("");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Toto Domain URL is null or empty.", shadowOf(dialog).getMessage().toString());
    }
}
