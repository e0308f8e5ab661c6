/*
 * Checks the navigator bar that OZTotoWebView builds from the manifest's navigator object: its
 * five buttons, the menu button, the visibility setters and what each button loads. Each test
 * builds a TestApp with its own navigator JSON and registers a listener that records menu presses.
 * It then runs the view and fires onPageFinished by hand, because the bar is refreshed when a page
 * finishes. Button actions are posted to the main looper, so every check idles the looper first. A
 * click is timed by loading about:blank and waiting for the URL to change.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.util.PressedStateDrawable;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    private TestApp app;
    /**
     * Gets one entry per onSelectedMenuButton call, in call order.
     */
    private final List<String> menus = new ArrayList<>();

    private void load(String navigator) throws Exception {
        app = new TestApp("{\"home\":{\"online\":\"index.html\"},\"navigator\":" + navigator + "}");
        // Only the menu callback records anything; page load and unload are ignored.
        app.view.setTotoWebViewListener(new OZTotoWebViewListener() {
            public void onPageLoad(OZTotoRuntime runtime) {}
            public void onPageUnload(OZTotoRuntime runtime) {}
            public void onSelectedMenuButton() { menus.add("menu"); }
        });
        app.load();
        pageFinished();
    }

    private void pageFinished() {
        // Calls the client's onPageFinished directly, because the shadow WebView does not report
        // page loads on its own. The looper is then idled so the view's posted updates run.
        shadowOf(app.view.getWebView()).getWebViewClient().onPageFinished(app.view.getWebView(), app.url + "/index.html");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * navigatorLayout's child 0 is the bar; each bar child is a wrapper whose first child is the
     * clickable button.
     */
    private View button(int index) {
        ViewGroup bar = (ViewGroup) app.view.navigatorLayout.getChildAt(0);
        return ((ViewGroup) bar.getChildAt(index)).getChildAt(0);
    }

    /**
     * Loading about:blank first lets awaitPage return whatever URL the click loads, even if it
     * equals the page shown before.
     */
    private String click(int index) throws InterruptedException {
        app.view.getWebView().loadUrl("about:blank");
        button(index).performClick();
        return app.awaitPage("about:blank");
    }

    @Test
    public void navigatorFollowsTheManifestAndTheSetters() throws Exception {
        load("{\"visible\":true,\"setting\":false}");
        ViewGroup bar = (ViewGroup) app.view.navigatorLayout.getChildAt(0);
        // As the other tests show, index 0 loads home, 1 goes back, 3 reloads and 4 opens the
        // menu.
        assertEquals(5, bar.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(button(i).getBackground() instanceof PressedStateDrawable);
        }
        // With setting:false the menu button stays hidden.
        assertEquals(View.GONE, app.view.settingLayout.getVisibility());
        // A disabled button's background is drawn at alpha 100; enabling it brings it back to 255.
        assertEquals(100, button(1).getBackground().getAlpha());
        button(1).setEnabled(true);
        assertEquals(255, button(1).getBackground().getAlpha());

        app.view.setNavigatorVisibility(OZTotoWebView.NAVIGATOR_INVISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, app.view.navigatorLayout.getVisibility());
        app.view.setNavigatorVisibility(OZTotoWebView.NAVIGATOR_VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, app.view.navigatorLayout.getVisibility());

        // Shows the menu button through the setter; the second check confirms that a later
        // onPageFinished does not hide it again.
        app.view.setNavigatorMenuButtonVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, app.view.settingLayout.getVisibility());
        pageFinished();
        assertEquals(View.VISIBLE, app.view.settingLayout.getVisibility());
    }

    @Test
    public void manifestHidesTheNavigatorOrShowsTheMenuButton() throws Exception {
        load("{\"visible\":false}");
        // With visible:false no bar is created, so navigatorLayout stays null rather than being
        // set to GONE.
        assertNull(app.view.navigatorLayout);
        // Stops the first server before the next load builds a new TestApp with another server.
        app.stop();
        load("{\"visible\":true,\"setting\":true}");
        assertEquals(View.VISIBLE, app.view.settingLayout.getVisibility());
    }

    @Test
    public void buttonsActWithoutAPageRuntime() throws Exception {
        load("{\"visible\":true,\"setting\":true}");
        assertEquals(app.url + "/index.html", click(0));
        // With no page runtime, the refresh button loads a javascript: URL that reloads the page.
        assertEquals("javascript:location.reload(true);", click(3));
        button(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu button reports to the listener instead of loading a URL.
        assertEquals(List.of("menu"), menus);

        // Two history entries and a finished page enable the back button, which then loads
        // javascript:history.back().
        shadowOf(app.view.getWebView()).pushEntryToHistory(app.url + "/a.html");
        shadowOf(app.view.getWebView()).pushEntryToHistory(app.url + "/b.html");
        pageFinished();
        assertEquals("javascript:history.back();", click(1));
        app.view.goForward();
        app.view.goHome();
        // awaitPage skips any URL equal to the back script and has to end on the home page.
        assertEquals(app.url + "/index.html", app.awaitPage("javascript:history.back();"));
    }

    @Test
    public void withARuntimeThePageNavigatorDecidesFirst() throws Exception {
        load("{\"visible\":true,\"setting\":true}");
        // With a runtime and an OZTotoNavigator bound as id 6, a button first asks the page for
        // the navigator's id, then dispatches an action event to that object.
        app.init();
        app.bind("OZTotoNavigator", 6);

        assertTrue(click(3).contains("eval('OZTotoFramework.navigator.__id__')"));
        // Answers the id query with 6, after which the view dispatches the action to __ref__[6].
        app.bridge().completeEval(app.rid, app.asyncId("completeEval"), "{\"result\":6}");
        assertTrue(TestApp.lastUrl(app.view).contains("OZTotoFramework.__ref__[6].dispatchEvent(\\'action\\',{"));
        // handled:true means the page took care of refresh, so the view only completes the eval
        // and does not reload.
        app.bridge().completeEval(app.rid, app.asyncId("completeEval"), "{\"result\":{\"button\":\"refresh\",\"handled\":true}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestApp.lastUrl(app.view).startsWith("javascript:_toto_interface_.completeEval("));

        click(3);
        app.bridge().completeEval(app.rid, app.asyncId("completeEval"), "{\"result\":6}");
        // handled:false falls back to the built-in refresh, the same reload URL that is used
        // without a runtime.
        app.bridge().completeEval(app.rid, app.asyncId("completeEval"), "{\"result\":{\"button\":\"refresh\",\"handled\":false}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:location.reload(true);", TestApp.lastUrl(app.view));
    }
}
