package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    private TestApp app;

    @Before
    public void serveApp() throws Exception {
        app = new TestApp("{\"home\":{\"online\":\"index.html\"},\"navigator\":{\"visible\":true}}");
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void runLoadsTheRemoteManifestsOnlinePageAndRefusesAnEmptyUrl() throws Exception {
        app.view.run(app.url + "/");

        assertEquals(app.url + "/index.html", app.awaitPage(null));
        assertTrue(app.view.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(app.view.getWebView().getSettings().getUserAgentString().endsWith("OZTotoFramework/1.4.0.3"));

        app.view.run("");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Toto Domain URL is null or empty.", shadowOf(dialog).getMessage().toString());
    }
}
