/*
 * Control runs in a fixed order: start the server, set up the Activity with the server's URL as
 * its extra, poll until a page URL is loaded, then inspect the view. Nothing is asserted. The
 * server is stopped in finally even when a step throws.
 */
package oz.toto.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.Manifest;
import oz.toto.framework.ViewerEnvironment;

/**
 * Serves example/app on 127.0.0.1, starts ExampleActivity under Robolectric and prints what the
 * view did. Robolectric's WebView loads no page, so this plays the WebView's part by telling the
 * client that the page finished.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/", exchange -> {
            // substring(5) drops the 5-character "/app/" prefix, so "/app/index.html" is read from
            // example/app/index.html.
            File file = new File("example/app", exchange.getRequestURI().getPath().substring(5));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404 and an empty file gets 200. In both cases a length of -1
            // tells HttpServer to send no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra("url", url)).setup().get();
            WebView webView = null;
            // The loop runs at most 500 rounds of 10 ms, about 5 seconds. It ends once the WebView
            // exists and has been given a URL.
            for (int i = 0; i < 500 && (webView == null || shadowOf(webView).getLastLoadedUrl() == null); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                webView = findWebView(activity);
            }
            Manifest manifest = ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl());
            System.out.println("manifest source: " + (manifest == null ? "none" : manifest.source));
            String page = shadowOf(webView).getLastLoadedUrl();
            System.out.println("page URL loaded: " + page);
            // Robolectric loads nothing, so the test calls onPageFinished itself and idles the
            // looper to run the work that call posts.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
            shadowOf(Looper.getMainLooper()).idle();
            // A second child under totoView is taken as the sign that the navigator was built.
            System.out.println("navigator built: " + (activity.totoView.getChildCount() > 1)
                + ", visible: " + activity.totoView.isNavigatorVisible());
        } finally {
            server.stop(0);
        }
    }

    /**
     * The lookup expects totoView, then its first child, then that view's first child, with the
     * WebView as the first child of that. It returns null until totoView has a child.
     */
    private static WebView findWebView(ExampleActivity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) activity.totoView.getChildAt(0);
        if (content == null) return null;
        android.view.ViewGroup container = (android.view.ViewGroup) content.getChildAt(0);
        return (WebView) container.getChildAt(0);
    }
}
