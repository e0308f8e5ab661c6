/*
 * Sets up one app per test. A JDK HttpServer on a free local port serves the files map under
 * /app/, plus /app/echo, which sends back the request method, query, X-Test header and body. An
 * Activity shows a new OZTotoWebView. Tests change the files between runs to change what the view
 * downloads, and the helpers poll the shadow WebView's last loaded URL while idling the main
 * looper. The bridge helpers act as the page: init stores the returned runtime id in rid, and
 * bind, call and asyncId all send or match that id, so init has to run first.
 */
package oz.toto.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** A toto app served on 127.0.0.1, and an Activity whose content is an OZTotoWebView. */
class TestApp {
    /**
     * A manifest with only an online home page and a visible navigator.
     */
    static final String ONLINE = "{\"home\":{\"online\":\"index.html\"},\"navigator\":{\"visible\":true}}";

    /**
     * Keyed by the path after /app/ and read by the server thread on every request, so tests can
     * put or clear entries between runs.
     */
    final Map<String, byte[]> files = new HashMap<>();
    final HttpServer server;
    final String url;
    final Activity activity;
    final OZTotoWebView view;

    TestApp(String manifest) throws IOException {
        files.put("toto.manifest.js", manifest.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/echo", exchange -> {
            String header = exchange.getRequestHeaders().getFirst("X-Test");
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + header + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // This root context takes every path the echo context does not; a missing key gets a 404
        // with no body (length -1).
        server.createContext("/", exchange -> {
            // For example, /app/b.zip is looked up as b.zip.
            byte[] body = files.get(exchange.getRequestURI().getPath().replaceFirst("^/app/", ""));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
        // setup() takes the Activity through create, start and resume before the view is set as
        // its content.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new OZTotoWebView(activity);
        activity.setContentView(view);
    }

    /** A zip archive holding one file. */
    static byte[] zip(String name, String content) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Try-with-resources closes the ZipOutputStream before the bytes are read, which finishes
        // the archive.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static String lastUrl(OZTotoWebView view) {
        // Null before the view has created its WebView, so callers have to accept null.
        return view.getWebView() == null ? null : shadowOf(view.getWebView()).getLastLoadedUrl();
    }

    /** Runs the app as a host does and waits for its page. */
    String load() throws InterruptedException {
        view.run(url);
        // Passing null as the previous URL accepts the first URL that loads.
        return awaitPage(null);
    }

    /** Waits for the view to load a page other than the one it had, and returns its URL. */
    String awaitPage(String previous) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the looper each
        // time, and returns null if no new URL appears.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String loaded = lastUrl(view);
            if (loaded != null && !loaded.equals(previous)) return loaded;
            Thread.sleep(10);
        }
        return null;
    }

    OZTotoInterface bridge() {
        // Looks up the bridge object the view registered under the name _toto_interface_.
        return (OZTotoInterface) shadowOf(view.getWebView()).getJavascriptInterface("_toto_interface_");
    }

    /**
     * Runtime id returned by init, passed with every later exec.
     */
    int rid;

    /** The page's init call, answered with the runtime id or "undefined". */
    String init(String location, String version) throws Exception {
        // init is sent with id 0, because no runtime id exists yet.
        return bridge().exec(0, "init", new org.json.JSONObject().put("location", location).put("version", version).toString());
    }

    /** The WebView starting a page, as it tells the view's client. */
    void pageStarted(String page) {
        shadowOf(view.getWebView()).getWebViewClient().onPageStarted(view.getWebView(), page, null);
    }

    /** Plays the page's start: init, then the framework object as id 0. */
    int init() throws Exception {
        // The page start is reported before init, in the order the WebView would do it.
        pageStarted(url + "/index.html");
        // parseInt throws if init answers undefined instead of an id.
        rid = Integer.parseInt(init(url + "/index.html", "1.4.0.3"));
        bind("OZTotoFramework", 0);
        return rid;
    }

    /** The async id of the last script the Java side sent with a callback, such as completeEval. */
    int asyncId(String callback) {
        // Finds for example completeEval(3,17, in the last URL and returns 17; the assertion
        // message shows the URL when nothing matches.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(callback + "\\(" + rid + ",(\\d+),").matcher(lastUrl(view));
        org.junit.Assert.assertTrue(lastUrl(view), m.find());
        return Integer.parseInt(m.group(1));
    }

    void bind(String className, int id) throws Exception {
        bridge().exec(rid, "bind", new org.json.JSONObject().put("__class__", className).put("__id__", id).toString());
    }

    String call(String className, int id, String name, Object... args) throws Exception {
        org.json.JSONObject json = new org.json.JSONObject().put("__class__", className).put("__id__", id)
            .put("__name__", name).put("__args__", new org.json.JSONArray(args));
        String answer = bridge().exec(rid, "call", json.toString());
        // Idles only on the main thread; when called from a worker under offMain, the loop there
        // idles the looper instead.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Runs a call off the main thread, as the bridge and the viewer do, while and after which the main looper runs. */
    static <T> T offMain(java.util.concurrent.Callable<T> call) throws Exception {
        // The call runs on a new thread while this thread idles the looper every 5 ms. That way
        // work the call waits for on the main looper can run, and a final idle runs anything the
        // call posted at its end.
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // get rethrows any failure of the call wrapped in an ExecutionException.
        return task.get();
    }

    void stop() {
        // Delay 0 stops the server at once.
        server.stop(0);
    }
}
