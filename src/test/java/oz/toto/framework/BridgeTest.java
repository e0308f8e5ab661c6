/*
 * Drives OZTotoInterface the way a page script would, with TestApp supplying the activity, the
 * served app and a loaded page. Each test starts from a freshly initialised runtime whose id is
 * rid. Answers come back as JavaScript source text: JSON values, quoted strings, "undefined" for
 * refusals and unknown targets, and objects wrapped in parentheses.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The test plays the page: it calls _toto_interface_ as oztotoframework.js does. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private TestApp app;
    private OZTotoInterface bridge;
    /**
     * Runtime id returned by init; getRuntime(rid) looks the runtime up again.
     */
    private int rid;
    /**
     * Listener callbacks recorded in call order, as "load id", "unload id" or "menu".
     */
    private final List<String> pages = new ArrayList<>();

    @Before
    public void loadPage() throws Exception {
        app = new TestApp(TestApp.ONLINE);
        app.view.setTotoWebViewListener(new OZTotoWebViewListener() {
            public void onPageLoad(OZTotoRuntime runtime) { pages.add("load " + runtime.__id__()); }
            public void onPageUnload(OZTotoRuntime runtime) { pages.add("unload " + runtime.__id__()); }
            public void onSelectedMenuButton() { pages.add("menu"); }
        });
        // The listener is attached before load, so the loaded page's callbacks are recorded.
        app.load();
        bridge = app.bridge();
        rid = app.init();
    }

    @After
    public void stop() {
        app.stop();
    }

    private OZTotoRuntime runtime() {
        return OZTotoRuntime.getRuntime(rid);
    }

    @Test
    public void initRefusesAPageOutsideTheAppAndAnotherScriptVersion() throws Exception {
        app.pageStarted("http://elsewhere.test/index.html");
        assertEquals("undefined", app.init(app.url + "/index.html", "1.4.0.3"));
        app.pageStarted(app.url + "2/index.html");
        assertEquals("undefined", app.init(app.url + "2/index.html", "1.4.0.3"));
        app.pageStarted(app.url + "/index.html");
        // The version check goes through TestApp.offMain. The main looper is then idled so pending
        // main-thread work, including showing the mismatch dialog, has run before the dialog is
        // read.
        assertEquals("undefined", TestApp.offMain(() -> app.init(app.url + "/index.html", "1.0")));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Script version and engine version is different.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void callAnswersInEachEncoding() throws Exception {
        // The ids bound here are the ones the later calls use; id 9 is never bound.
        app.bind("OZTotoDevice", 1);
        app.bind("OZTotoEnvironment", 2);
        app.bind("OZTotoStorage", 3);
        // Strings come back quoted, numbers and booleans bare, void methods as "undefined" and
        // lists as JSON arrays.
        assertEquals("\"Android\"", app.call("OZTotoDevice", 1, "getOSName"));
        assertEquals("35", app.call("OZTotoDevice", 1, "getOSVersion"));
        assertEquals("true", app.call("OZTotoEnvironment", 2, "isOnline"));
        assertEquals("undefined", app.call("OZTotoStorage", 3, "put", "c", "k", "v"));
        assertEquals("[\"k\"]", app.call("OZTotoStorage", 3, "listKeys", "c"));
        app.call("OZTotoStorage", 3, "put", "c", "k", "a\\b\n\"c\"");
        // A stored backslash, newline and quotes come back escaped, so the answer is a valid
        // string literal.
        assertEquals("\"a\\\\b\\n\\\"c\\\"\"", app.call("OZTotoStorage", 3, "get", "c", "k"));
        // The getAppInfo object arrives in parentheses, which the regex strips before parsing.
        JSONObject info = new JSONObject(app.call("OZTotoEnvironment", 2, "getAppInfo").replaceAll("^\\(|\\)$", ""));
        assertEquals("index.html", info.getJSONObject("home").getString("online"));
        // An unknown method and an unbound id both answer "undefined" instead of throwing.
        assertEquals("undefined", app.call("OZTotoDevice", 1, "noSuchMethod"));
        assertEquals("undefined", app.call("OZTotoDevice", 9, "getOSName"));

        // Running /nothing and waiting for its page is expected to turn isOnline false.
        app.view.run(app.url + "/nothing");
        app.awaitPage(TestApp.lastUrl(app.view));
        assertEquals("false", app.call("OZTotoEnvironment", 2, "isOnline"));
    }

    @Test
    public void pageEventsReachTheListenerAndTheRuntimeIsReleasedAfterTheNextPage() throws Exception {
        // pageLoaded and pageUnload each answer an empty string, switch whether the view holds the
        // runtime, and reach the listener once.
        assertEquals("", bridge.exec(rid, "pageLoaded", "{}"));
        assertTrue(app.view.isRuntimeAttached());
        assertEquals("", bridge.exec(rid, "pageUnload", "{}"));
        assertFalse(app.view.isRuntimeAttached());
        assertEquals(List.of("load " + rid, "unload " + rid), pages);
        // Unloading detaches the runtime but leaves it registered under rid.
        assertSame(runtime(), OZTotoRuntime.getRuntime(rid));

        // Only the next page's onPageFinished drops it. After that, calls on the old rid answer
        // "undefined".
        shadowOf(app.view.getWebView()).getWebViewClient().onPageFinished(app.view.getWebView(), app.url + "/next.html");
        assertNull(OZTotoRuntime.getRuntime(rid));
        assertEquals("undefined", bridge.exec(rid, "pageLoaded", "{}"));
    }

    @Test
    public void javaEventHandlersAreCalledByThePageAndRemoved() throws Exception {
        app.bind("OZViewer", 5);
        OZTotoObject viewer = runtime().getObject(5);
        List<String> events = new ArrayList<>();
        // addEventListener returns a handler id and tells the page through a javascript: URL whose
        // quotes are escaped as \'.
        int handler = viewer.addEventListener("close", event -> events.add(event.eventName));
        assertTrue(TestApp.lastUrl(app.view).contains(".addEventListener(\\'close\\', " + handler + ")"));

        String event = new JSONObject().put("handler", handler)
            .put("event", new JSONObject().put("__eventName__", "close")).toString();
        // With a live handler, event.callback calls the Java handler with the event name and
        // answers the event JSON in parentheses.
        String answer = bridge.exec(rid, "event.callback", event);
        assertEquals(List.of("close"), events);
        assertEquals(handler, new JSONObject(answer.substring(1, answer.length() - 1)).getInt("handler"));

        // A handler removed on the Java side is not called, and the page gets its event back
        // unchanged.
        int removed = viewer.addEventListener("close", e -> events.add("removed"));
        viewer.removeEventListener(removed);
        String unchanged = new JSONObject().put("handler", removed)
            .put("event", new JSONObject().put("__eventName__", "close")).toString();
        assertEquals("(" + unchanged + ")", bridge.exec(rid, "event.callback", unchanged));

        // event.remove from the page drops the handler from the object. A later callback answers
        // "undefined" and events keeps its single entry.
        bridge.exec(rid, "event.remove", new JSONObject().put("handler", handler).toString());
        assertNull(viewer.getEventHandler(handler));
        assertEquals("undefined", bridge.exec(rid, "event.callback", event));
        assertEquals(List.of("close"), events);
    }

    @Test
    public void evalAndGetObjectAnswerThroughTheirCallbacks() throws Exception {
        List<Object> answers = new ArrayList<>();
        // eval sends the code as a single-quoted string: each quote becomes \', each backslash is
        // doubled and a newline becomes \n.
        runtime().eval("document.title='a'", answers::add);
        assertTrue(TestApp.lastUrl(app.view).endsWith("eval('document.title=\\'a\\'')}));"));
        // completeEval passes the answer's "result" to the callback registered under the id that
        // app.asyncId returns.
        bridge.completeEval(rid, app.asyncId("completeEval"), "{\"result\":\"a\"}");
        // This second eval is never completed, so it adds no answer.
        runtime().eval("x='a\\\\b'\n", answers::add);
        assertTrue(TestApp.lastUrl(app.view).endsWith("eval('x=\\'a\\\\\\\\b\\'\\n')}));"));

        app.bind("OZTotoDevice", 1);
        runtime().getObject("OZTotoDevice", answers::add);
        // An answer of 1 resolves to the runtime's object with id 1, the same instance that
        // getObject(1) returns.
        bridge.completeGetObject(rid, app.asyncId("completeGetObject"), "{\"result\":1}");
        assertEquals(List.of("a", runtime().getObject(1)), answers);
    }

    @Test
    public void storageKeepsItsDataInsideTheStorageFolder() throws Exception {
        app.bind("OZTotoStorage", 3);
        app.bind("OZTotoStorageData", 4);
        app.call("OZTotoStorage", 3, "put", "notes", "a", "hello");
        assertEquals("\"hello\"", app.call("OZTotoStorage", 3, "get", "notes", "a"));
        assertEquals("true", app.call("OZTotoStorage", 3, "contains", "notes", "a"));
        // size counts stored bytes: 5 for "hello", before "!" is appended.
        assertEquals("5", app.call("OZTotoStorageData", 4, "size", "notes", "a"));
        app.call("OZTotoStorageData", 4, "append", "notes", "a", "!");
        assertEquals("\"hello!\"", app.call("OZTotoStorageData", 4, "get", "notes", "a"));
        assertTrue(app.call("OZTotoStorage", 3, "listCategories").contains("\"notes\""));

        // A "../.." category is expected not to be readable back, and a key that climbs out of its
        // category gives size -1.
        app.call("OZTotoStorage", 3, "put", "../..", "escaped", "x");
        assertEquals("undefined", app.call("OZTotoStorage", 3, "get", "../..", "escaped"));
        assertEquals("-1", app.call("OZTotoStorageData", 4, "size", "notes", "../../a"));

        app.call("OZTotoStorage", 3, "remove", "notes", "a");
        assertEquals("false", app.call("OZTotoStorage", 3, "contains", "notes", "a"));
        app.call("OZTotoStorage", 3, "removeCategory", "notes");
        assertEquals("false", app.call("OZTotoStorage", 3, "containsCategory", "notes"));
    }

    @Test
    public void utilShowsDialogsAndStartsTheDialerAndMessages() throws Exception {
        app.bind("OZTotoUtil", 4);
        app.call("OZTotoUtil", 4, "alert", "careful", "Note");
        assertEquals("careful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        app.call("OZTotoUtil", 4, "confirm", "sure?", "Ask", "Yes", "No");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The third argument labels the negative button, and clicking it reports 0 to the page;
        // the positive button reports 1. Each click is followed by idle so the resulting
        // javascript: URL is loaded before it is read.
        assertEquals("Yes", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:OZTotoFramework.prototype.__callConfirm__(0)", TestApp.lastUrl(app.view));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:OZTotoFramework.prototype.__callConfirm__(1)", TestApp.lastUrl(app.view));

        // callService opens the dialer with a tel: URI and does not place the call.
        app.call("OZTotoUtil", 4, "callService", "0123");
        Intent dial = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());

        // From "+82 10-12, 0.55" the expected address keeps only "+" and digits, and ends each
        // comma-separated number with ";".
        app.call("OZTotoUtil", 4, "messageService", "+82 10-12, 0.55", "hi");
        Intent sms = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("+821012;055;", sms.getStringExtra("address"));
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void navigatorAndFrameworkObjects() throws Exception {
        app.bind("OZTotoNavigator", 6);
        app.call("OZTotoNavigator", 6, "setVisible", false);
        assertEquals(OZTotoWebView.NAVIGATOR_INVISIBLE, app.view.getNavigatorVisibility());
        assertEquals("false", app.call("OZTotoNavigator", 6, "isVisible"));
        app.call("OZTotoNavigator", 6, "setMenuButtonVisible", true);
        assertEquals("true", app.call("OZTotoNavigator", 6, "isMenuButtonVisible"));

        // OZTotoFramework answers at id 0 without a bind. applyAsyncReturn puts the async id in
        // single quotes and the value as JSON, so "it's" needs no escaping inside double quotes
        // and false stays bare.
        app.call("OZTotoFramework", 0, "applyAsyncReturn", "async1", "done");
        assertEquals("javascript:OZTotoFramework.applyAsyncReturn('async1',\"done\")", TestApp.lastUrl(app.view));
        app.call("OZTotoFramework", 0, "applyAsyncReturn", "async3", false);
        assertEquals("javascript:OZTotoFramework.applyAsyncReturn('async3',false)", TestApp.lastUrl(app.view));
        app.call("OZTotoFramework", 0, "applyAsyncReturn", "async4", "it's");
        assertEquals("javascript:OZTotoFramework.applyAsyncReturn('async4',\"it's\")", TestApp.lastUrl(app.view));
        app.call("OZTotoFramework", 0, "cancelAsyncReturn", "async2");
        assertEquals("javascript:OZTotoFramework.cancelAsyncReturn('async2')", TestApp.lastUrl(app.view));
    }
}
