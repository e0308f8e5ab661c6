/*
 * Drives the report viewer through the page bridge. Each test starts from a loaded page with a
 * runtime and an OZViewer bound as id 5. It then uses call to create, show, resize and dispose
 * viewers, and checks where the embedding layout is attached and which JavaScript the view sends
 * back. The renderer logs each call under the tag OZReportViewer, so viewerLog shows what reached
 * it. Calls that wait for the page run through offMain or answerLater, so the main looper and the
 * page's reply can run while a worker blocks. The shadow WebView's fixed 1.5 scale gives a known
 * factor from page units to pixels.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowLog;

import oz.toto.framework.js.OZViewer;
import oz.toto.framework.util.WebResourceUtil;

/** The page creates a report viewer through the bridge; the renderer is the stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerTest.ZoomedWebView.class)
public class ViewerTest {
    /** A page zoomed to 1.5 and scrolled by the WebView's own scroll. */
    @Implements(WebView.class)
    public static class ZoomedWebView extends ShadowWebView {
        @Implementation
        protected float getScale() {
            // Every page-to-pixel conversion in these tests uses this factor of 1.5.
            return 1.5f;
        }
    }

    private TestApp app;

    @Before
    public void loadPage() throws Exception {
        app = new TestApp(TestApp.ONLINE);
        // Served for PingOZServer, which the document test points at /app/ping.
        app.files.put("ping", "pong".getBytes(StandardCharsets.UTF_8));
        app.load();
        app.init();
        app.bind("OZViewer", 5);
    }

    @After
    public void stop() {
        app.stop();
    }

    private void createViewer(String position) throws Exception {
        app.call("OZViewer", 5, "createViewer", "100%", position, "Sales", "", "");
        assertEquals("Sales", ((TextView) app.view.embeddingLayout.getChildAt(0)).getText().toString());
        app.call("OZViewer", 5, "setVisible", true);
        assertEquals("true", app.call("OZViewer", 5, "isVisible"));
        // Advances the looper clock by 500 ms so that work posted with a delay up to that long
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static List<String> viewerLog() {
        // Keeps only the message text, in log order.
        return ShadowLog.getLogsForTag("OZReportViewer").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void bottomViewerGoesUnderThePageSizedByTheBottomDiv() throws Exception {
        createViewer("");
        assertSame(app.view.webContainer, app.view.embeddingLayout.getParent());
        // A bottom viewer asks the page for the top of its bottom div through setDivContentRect;
        // the test answers with a top of 300.
        assertTrue(TestApp.lastUrl(app.view).contains("_toto_interface_.setDivContentRect(0,__top__,0,0,false,true)"));
        app.view.getWebView().scrollTo(0, 40);
        app.bridge().setDivContentRect(0, 300, 0, 0, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // 490 is 300 times the 1.5 scale plus the 40 px scroll.
        assertEquals(490, app.view.getWebView().getLayoutParams().height);

        // Hiding detaches the embedding layout entirely rather than changing its visibility.
        app.call("OZViewer", 5, "setVisible", false);
        assertNull(app.view.embeddingLayout.getParent());
        assertEquals("false", app.call("OZViewer", 5, "isVisible"));
    }

    @Test
    public void targetViewerCoversTheElementAndIsMeasuredAgain() throws Exception {
        createViewer("target=map");
        // A target viewer sits in embedLayout, which is attached inside the WebView itself.
        assertSame(app.view.embedLayout, app.view.embeddingLayout.getParent());
        assertSame(app.view.getWebView(), app.view.embedLayout.getParent());
        assertTrue(TestApp.lastUrl(app.view).contains("document.getElementById('map').getBoundingClientRect()"));
        app.view.getWebView().scrollTo(5, 40);
        app.bridge().setDivContentRect(10, 20, 100, 50, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) app.view.embedLayout.getLayoutParams();
        // From the rect (10,20,100,50) at scale 1.5 with scroll (5,40): x=10*1.5+5=20,
        // y=20*1.5+40=70, width 100*1.5=150, height 50*1.5=75.
        assertEquals(List.of(20, 70, 150, 75), List.of(params.x, params.y, params.width, params.height));

        // Loading about:blank resets the last URL so the checks below see only what updateLayout
        // sends.
        app.view.getWebView().loadUrl("about:blank");
        app.call("OZViewer", 5, "updateLayout");
        assertTrue(TestApp.lastUrl(app.view).contains("getElementById('map')"));
        // With the fifth argument true, the view sends a script that creates the __oz__div__
        // element and queries map again.
        app.bridge().setDivContentRect(0, 0, 0, 0, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestApp.lastUrl(app.view).contains("elemDiv.id = '__oz__div__';"));
        assertTrue(TestApp.lastUrl(app.view).contains("getElementById('map')"));
    }

    @Test
    public void selfViewerTakesThePlaceOfThePageAndTheNavigator() throws Exception {
        // The bar is built when the page finishes, so it exists before the _self viewer replaces
        // it.
        shadowOf(app.view.getWebView()).getWebViewClient().onPageFinished(app.view.getWebView(), app.url + "/index.html");
        assertTrue(app.view.navigatorLayout != null);
        createViewer("_self");
        // A _self viewer shrinks the WebView to height 1 and removes the navigator.
        assertEquals(1, app.view.getWebView().getLayoutParams().height);
        assertSame(app.view.webContainer, app.view.embeddingLayout.getParent());
        assertNull(app.view.navigatorLayout);
    }

    @Test
    public void reportCallsReachTheViewerAndAnswerThePage() throws Exception {
        createViewer("");
        app.call("OZViewer", 5, "CreateReport", "connection.reportname=a.ozr\npaper.width=210", null);
        app.call("OZViewer", 5, "GetInformation", "paper.width", "cb1");
        // Async results go back through applyAsyncReturn with the callback id; the string 210
        // arrives JSON-quoted, while the ScriptEx result 1 does not.
        assertEquals("javascript:OZTotoFramework.applyAsyncReturn('cb1',\"210\")", TestApp.lastUrl(app.view));
        app.call("OZViewer", 5, "ScriptEx", "paper.width", "t", "v", "cb2");
        assertEquals("javascript:OZTotoFramework.applyAsyncReturn('cb2',1)", TestApp.lastUrl(app.view));
        app.call("OZViewer", 5, "NewReport", "New", "fonts");
        // ReBind with null or false as the last arguments logs the shorter forms; only true adds
        // the flag to the log line.
        app.call("OZViewer", 5, "ReBind", 1, "src", "ext", null, null);
        app.call("OZViewer", 5, "ReBind", 2, "src", "ext", "id", false);
        app.call("OZViewer", 5, "ReBind", 3, "src", "ext", "id", true);
        app.call("OZViewer", 5, "ReBind", 4, "src", "ext", "id");
        app.call("OZViewer", 5, "Script", "print");
        app.call("OZViewer", 5, "setHelpURL", "http://help");
        // Forwarded to the viewer, so its log entry becomes the newest.
        app.view.onActivityResult(app.activity, 7, 8, null);
        assertTrue(viewerLog().containsAll(List.of("CreateReportEx(connection.reportname=a.ozr\npaper.width=210, \n)",
            "NewReport(New, fonts)", "ReBind(1, src, ext)", "ReBind(2, src, ext, id)", "ReBind(3, src, ext, id, true)", "ReBind(4, src, ext, id)",
            "Script(print)", "setHelpURL(http://help)")));
        assertTrue(viewerLog().get(viewerLog().size() - 1).startsWith("onActivityResult("));

        // Runs through offMain so the looper keeps going during the call. Afterwards the layout is
        // emptied and detached, and a close event goes to the page object.
        TestApp.offMain(() -> app.call("OZViewer", 5, "reportViewerDispose", true));
        assertEquals(0, app.view.embeddingLayout.getChildCount());
        assertNull(app.view.embeddingLayout.getParent());
        assertEquals("javascript:OZTotoFramework.__ref__[5].dispatchEvent('close')", TestApp.lastUrl(app.view));

        createViewer("");
        // Records the log size so the next entry can be checked as Dispose's own.
        int disposed = viewerLog().size();
        app.call("OZViewer", 5, "Dispose");
        assertEquals("dispose()", viewerLog().get(disposed));
        assertTrue(app.view.viewerList.isEmpty());
        assertNull(app.view.embeddingLayout.getParent());
        assertEquals("false", app.call("OZViewer", 5, "isVisible"));
        // After Dispose the viewer list is empty, so this call reaches no renderer.
        app.call("OZViewer", 5, "Script", "after");
        assertFalse(viewerLog().contains("Script(after)"));
    }

    @Test
    public void exportFilesStayInTheExportFolder() throws Exception {
        String dir = app.call("OZViewer", 5, "getExportPath");
        // The path comes back JSON-quoted, as the page evaluates it.
        assertEquals(JSONObject.quote(new File(WebResourceUtil.getExportDir()).getAbsolutePath()), dir);
        File file = new File(WebResourceUtil.getExportDir(), "out.pdf");
        Files.write(file.toPath(), new byte[] {1});
        assertEquals("({\"filename\":\"out.pdf\"})", app.call("OZViewer", 5, "getExportData", "out.pdf"));
        // Names that resolve outside the export folder, or to the folder itself, answer undefined.
        assertEquals("undefined", app.call("OZViewer", 5, "getExportData", "../export/out.pdf/.."));
        assertEquals("undefined", app.call("OZViewer", 5, "getExportData", "../storage"));
        // Targets a sibling folder named like the export folder with 2 appended; only the plain
        // name in the next call is expected to delete out.pdf.
        app.call("OZViewer", 5, "removeExportData", "../" + file.getParentFile().getName() + "2/x");
        app.call("OZViewer", 5, "removeExportData", "out.pdf");
        assertFalse(file.exists());
    }

    @Test
    public void documentCallsReachTheViewer() throws Exception {
        app.bind("OZViewerDocument", 6);
        // __init__ ties document object 6 to viewer 5.
        app.call("OZViewerDocument", 6, "__init__", 5);
        // Before any viewer exists, the ping answers false even though /ping is served.
        assertEquals("false", app.call("OZViewerDocument", 6, "PingOZServer", app.url + "/ping", null));
        createViewer("");
        app.call("OZViewer", 5, "CreateReport", "connection.reportname=doc.ozr\npaper.width=210\npaper.height=297", "\n");
        assertEquals("true", TestApp.offMain(() -> app.call("OZViewerDocument", 6, "SetChartStyle", "bar")));
        assertTrue(viewerLog().contains("Document_SetChartStyle(bar)"));
        assertEquals("true", app.call("OZViewerDocument", 6, "PingOZServer", app.url + "/ping", null));
        assertEquals("false", app.call("OZViewerDocument", 6, "PingOZServer", app.url + "/none", 1000));
        assertEquals("true", app.call("OZViewerDocument", 6, "SetGlobal", "g", "1", null));
        // SetGlobal with null or 1 as the last argument stores separate values, which GetGlobal
        // reads back with the same argument; an unknown name reads as an empty string.
        assertEquals("true", app.call("OZViewerDocument", 6, "SetGlobal", "g", "2", 1));
        assertEquals("\"1\"", app.call("OZViewerDocument", 6, "GetGlobal", "g", null));
        assertEquals("\"2\"", app.call("OZViewerDocument", 6, "GetGlobal", "g", 1));
        assertEquals("\"\"", app.call("OZViewerDocument", 6, "GetGlobal", "none", null));
        assertEquals("\"doc.ozr\"", app.call("OZViewerDocument", 6, "GetTitle"));
        // Paper sizes come back as doubles from the report's paper.width and paper.height.
        assertEquals("210.0", app.call("OZViewerDocument", 6, "GetPaperWidth"));
        assertEquals("297.0", app.call("OZViewerDocument", 6, "GetPaperHeight"));
        // Event name and args are joined with a comma, so ev and a give ev,a, which is also
        // dispatched to the page as an OZCommand ExternalEvent.
        assertEquals("\"ev,a\"", TestApp.offMain(() -> app.call("OZViewerDocument", 6, "TriggerExternalEvent", "ev", "a", null, null)));
        assertTrue(TestApp.lastUrl(app.view).contains("dispatchEvent('OZCommand',{\"code\":\"ExternalEvent\",\"args\":\"ev,a\"}"));
        assertEquals("\"2,x,y\"", TestApp.offMain(() -> app.call("OZViewerDocument", 6, "TriggerExternalEventByDocIndex", "2", "x", "y", null, null)));
        // A non-numeric doc index answers undefined.
        assertEquals("undefined", app.call("OZViewerDocument", 6, "TriggerExternalEventByDocIndex", "two", null, null, null, null));
    }

    @Test
    public void viewerCommandsReachThePageAndWaitForItsAnswer() throws Exception {
        // Takes the OZViewer bound as id 5 directly from the runtime so its listener can be driven
        // without the renderer.
        OZViewer viewer = (OZViewer) OZTotoRuntime.getRuntime(app.rid).getObject(5);
        ViewerEventListener listener = new ViewerEventListener(viewer);
        // A link command is dispatched to __ref__[5] at once, without waiting for an answer.
        listener.OZLinkCommand("1", "button1", "tag", "value", "left");
        assertTrue(TestApp.lastUrl(app.view).startsWith("javascript:OZTotoFramework.__ref__[5].dispatchEvent('OZLinkCommand',{"));
        assertTrue(TestApp.lastUrl(app.view).contains("\"componentname\":\"button1\""));

        List<Object> answers = new ArrayList<>();
        // Each user event blocks until the page answers through setLastEvent, and the answer JSON
        // is converted: "yes" becomes yes and false becomes Boolean false.
        answers.add(TestApp.offMain(() -> answerLater(() -> listener.OZUserEvent("0", "name", "value"), "OZUserEvent", "\"yes\"")));
        answers.add(TestApp.offMain(() -> answerLater(() -> listener.OZWillChangeIndex_Paging(2, 1), "OZWillChangeIndex_Paging", "false")));
        long start = System.currentTimeMillis();
        // With no answer, the call returns an empty string after waiting at least 10 seconds.
        answers.add(TestApp.offMain(() -> listener.OZUserEvent("0", "name", "value")));
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertEquals(List.of("yes", false, ""), answers);
    }

    /** Runs a viewer command and, once it reached the page, answers as the page does with setLastEvent. */
    private <T> T answerLater(Callable<T> command, String event, String result) throws Exception {
        // The command blocks, so it runs on its own thread while this one watches the last URL.
        FutureTask<T> task = new FutureTask<>(command);
        new Thread(task).start();
        // Polls the URL without idling the looper; answerLater is itself run inside offMain, which
        // keeps the looper going.
        while (!TestApp.lastUrl(app.view).contains("dispatchEvent('" + event + "'")) {
            Thread.sleep(5);
        }
        // setLastEvent carries the result that the blocked command then returns.
        app.bridge().exec(app.rid, "setLastEvent", "{\"event\":{\"result\":" + result + "}}");
        return task.get();
    }
}
