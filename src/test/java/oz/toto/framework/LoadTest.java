/*
 * Runs OZTotoWebView.run end to end against the local HTTP server from TestApp. Each run records
 * the WebView's last URL, calls run, then polls until a different URL loads. The tests check which
 * page the manifest picks (online, offline or packaged) and what lands in the per-domain cache
 * under WebResourceUtil.dataDir. They also check how archives listed in the manifest are added,
 * replaced and deleted, and which alert dialog appears for an empty URL or a missing manifest.
 * Network state is switched on the shadow ConnectivityManager between runs, so the order of steps
 * inside each test matters.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import oz.toto.framework.util.WebResourceUtil;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    private TestApp app;

    @Before
    public void serveApp() throws Exception {
        // The manifest names both an online and an offline home page, so the loaded URL tells
        // which branch the view chose.
        app = new TestApp("{\"home\":{\"online\":\"index.html\",\"offline\":\"offline.html\"},\"navigator\":{\"visible\":true}}");
    }

    @After
    public void stop() {
        // Stops the HTTP server so each test releases its listening port.
        app.stop();
    }

    /**
     * Builds the expected on-disk path dataDir/toto/<sanitized domain>/<path>, using the same
     * sanitizeDomain call the loader uses, so the assertions look in the directory the view writes
     * to.
     */
    private String cache(String domainUrl, String path) {
        return WebResourceUtil.dataDir + "/toto/" + ManifestLoader.sanitizeDomain(domainUrl) + "/" + path;
    }

    /**
     * Expects one to three arguments and passes them to the matching run overload. The current URL
     * is read first so that awaitPage waits for a new load rather than returning the page already
     * shown.
     */
    private String run(String... args) throws Exception {
        String before = TestApp.lastUrl(app.view);
        if (args.length == 1) app.view.run(args[0]);
        else if (args.length == 2) app.view.run(args[0], args[1]);
        else app.view.run(args[0], args[1], args[2]);
        return app.awaitPage(before);
    }

    /**
     * Sets the mobile and Wi-Fi entries to the same state, so the view sees one answer whichever
     * network type it checks.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void runLoadsTheRemoteManifestsOnlinePageAndRefusesAnEmptyUrl() throws Exception {
        // A trailing slash on the domain URL still resolves to the manifest's online page,
        // index.html.
        assertEquals(app.url + "/index.html", run(app.url + "/"));
        assertTrue(app.view.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(app.view.getWebView().getSettings().getUserAgentString().endsWith("OZTotoFramework/1.4.0.3"));

        // An empty URL loads no page; the error comes as an AlertDialog, so the main looper is
        // idled before the latest dialog is read.
        app.view.run("");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Toto Domain URL is null or empty.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void packagedAppIsCopiedUnpackedAndLoadedFromItsOfflinePage() throws Exception {
        String url = "http://packaged.test/app";
        assertEquals(url + "/www/index.html", run(url));
        assertTrue(new File(cache(url, "archive/www.zip")).isFile());
        assertEquals("<html><body>packaged</body></html>",
            new String(Files.readAllBytes(new File(cache(url, "cache/www/index.html")).toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(WebResourceUtil.getAppRootDir() + "/toto.manifest.js").isFile());
        assertEquals("LOCAL", ViewerEnvironment.sharedValues.get(url).source);
    }

    @Test
    public void savedManifestServesTheOfflinePageUntilTheNetworkReturns() throws Exception {
        // The first online run saves the manifest, and the offline run below reads it with no
        // network.
        assertEquals(app.url + "/index.html", run(app.url));
        setNetwork(false);
        assertEquals(app.url + "/offline.html", run(app.url));
        // A run that fell back to the saved manifest leaves sourceType at 2; the mobile-data run
        // at the end gives 1.
        assertEquals(2, ViewerEnvironment.sharedValues.get(app.url).sourceType);
        setNetwork(true);
        assertEquals(app.url + "/index.html", run(app.url));

        // a device without Wi-Fi, on mobile data
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the Wi-Fi entry while mobile stays connected covers a device that has no Wi-Fi
        // info at all.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // The new manifest has only an offline page, so even when online the view has to load
        // offline.html.
        app.files.put("toto.manifest.js", "{\"home\":{\"offline\":\"offline.html\"},\"navigator\":{}}".getBytes());
        assertEquals(app.url + "/offline.html", run(app.url));
        assertEquals(1, ViewerEnvironment.sharedValues.get(app.url).sourceType);
    }

    private String manifest(String archives) {
        return "{\"home\":{\"online\":\"a/page.html\"},\"navigator\":{\"visible\":true},\"archives\":[" + archives + "]}";
    }

    /**
     * Returns the text of an unpacked file from the cache directory, or null when that archive has
     * not been unpacked.
     */
    private String cached(String path) throws Exception {
        File file = new File(cache(app.url, "cache/" + path));
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void remoteArchivesAreDownloadedUpdatedAndRemoved() throws Exception {
        // Lists a.zip and b.zip at version 1 but serves only b.zip, so the first run can unpack b
        // and has nothing to unpack for a.
        app.files.put("toto.manifest.js", manifest("{\"name\":\"a.zip\",\"version\":1},{\"name\":\"b.zip\",\"version\":1}").getBytes());
        app.files.put("b.zip", TestApp.zip("b/page.html", "b1"));
        run(app.url);
        assertEquals(null, cached("a/page.html"));
        app.files.put("a.zip", TestApp.zip("a/page.html", "a1"));
        // Loading about:blank first lets awaitPage treat the next run's page as new even when its
        // URL is unchanged.
        app.view.getWebView().loadUrl("about:blank");
        run(app.url);
        assertEquals("a1", cached("a/page.html"));
        assertEquals("b1", cached("b/page.html"));

        // Version 2 of a.zip and no b.zip: the run has to replace a's files and delete both b's
        // unpacked files and its archive/b directory.
        app.files.put("toto.manifest.js", manifest("{\"name\":\"a.zip\",\"version\":2}").getBytes());
        app.files.put("a.zip", TestApp.zip("a/page.html", "a2"));
        app.view.getWebView().loadUrl("about:blank");
        assertEquals(app.url + "/a/page.html", run(app.url));
        assertEquals("a2", cached("a/page.html"));
        assertEquals(null, cached("b/page.html"));
        assertFalse(new File(cache(app.url, "archive/b")).exists());
    }

    @Test
    public void pathAndTargetChooseThePageAndNoManifestShowsAnError() throws Exception {
        // A path with or without a leading slash is joined to the domain; a third argument becomes
        // the query, so item=3 gives docs/b.html?item=3.
        assertEquals(app.url + "/docs/a.html", run(app.url, "/docs/a.html"));
        assertEquals(app.url + "/docs/b.html?item=3", run(app.url, "docs/b.html", "item=3"));

        // With no files served, the manifest request gets 404 and the view shows an error dialog
        // instead of a page. awaitPage here only runs the looper until a new page appears or its
        // time limit passes.
        app.files.clear();
        app.view.run(app.url + "/nothing");
        app.awaitPage(app.url + "/docs/b.html?item=3");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Toto Domain is null.", shadowOf(dialog).getMessage().toString());
    }
}
