/*
 * Holds the Java side of one page session: a static registry of runtimes keyed by id, the class
 * names the page may bind, and the objects bound under ids chosen by the script. The bridge
 * creates a runtime on init, binds objects through createObject, looks them up by id for calls and
 * events, and calls release after unload. Script runs on the activity's UI thread through eval,
 * and results come back through callbacks registered on the bridge.
 */
package oz.toto.framework;

import android.webkit.WebView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.js.OZExportData;
import oz.toto.framework.js.OZTotoDevice;
import oz.toto.framework.js.OZTotoEnvironment;
import oz.toto.framework.js.OZTotoFramework;
import oz.toto.framework.js.OZTotoHttpClient;
import oz.toto.framework.js.OZTotoNavigator;
import oz.toto.framework.js.OZTotoStorage;
import oz.toto.framework.js.OZTotoStorageData;
import oz.toto.framework.js.OZTotoUtil;
import oz.toto.framework.js.OZViewer;
import oz.toto.framework.js.OZViewerDocument;
import oz.toto.framework.util.WebResourceUtil;

public class OZTotoRuntime {
	/**
	 * Runtime ids start at 1. Object and handle ids are static, so they are unique across all
	 * runtimes and start at 100.
	 */
	private static final AtomicInteger nextRuntimeId = new AtomicInteger(1);
	private static final AtomicInteger nextObjectId = new AtomicInteger(100);
	/**
	 * Lets the bridge resolve the runtime id sent by the page; an entry stays until release.
	 */
	private static final HashMap runtimes = new HashMap();

	public OZTotoWebView _ozTotoWebView = null;

	public final String m_pageURL;

	static final OZTotoRuntime create(OZTotoWebView view, String pageURL) {
		OZTotoRuntime runtime = new OZTotoRuntime(view, pageURL);
		runtimes.put(runtime.__id__(), runtime);
		return runtime;
	}

	public static final OZTotoRuntime getRuntime(int runtimeId) {
		return (OZTotoRuntime) runtimes.get(runtimeId);
	}

	private final int runtimeId;
	private final HashMap classes;
	/**
	 * Objects keyed by the id the script assigned at bind time.
	 */
	private final HashMap objects;
	// 「handle_id」に対する、主体オブジェクトを記録用
	final HashMap listenerOwners;
	/** Last Event Object. */
	private JSONObject lastEvent = null;

	OZTotoRuntime(OZTotoWebView view, String pageURL) {
		this.classes = new HashMap();
		this.objects = new HashMap();
		this.listenerOwners = new HashMap();
		this.runtimeId = nextRuntimeId.getAndIncrement();
		this.m_pageURL = pageURL;
		this._ozTotoWebView = view;
		this.registerDefaultClasses();
	}

	public int __id__() {
		return runtimeId;
	}

	final int newObjectId() {
		return nextObjectId.getAndIncrement();
	}

	private void registerDefaultClasses() {
		this.registerClass("OZTotoFramework", OZTotoFramework.class);
		this.registerClass("OZTotoDevice", OZTotoDevice.class);
		this.registerClass("OZTotoEnvironment", OZTotoEnvironment.class);
		this.registerClass("OZTotoHttpClient", OZTotoHttpClient.class);
		this.registerClass("OZTotoStorage", OZTotoStorage.class);
		this.registerClass("OZTotoNavigator", OZTotoNavigator.class);
		this.registerClass("OZViewer", OZViewer.class);
		this.registerClass("OZViewerDocument", OZViewerDocument.class);
		this.registerClass("OZTotoStorageData", OZTotoStorageData.class);
		this.registerClass("OZExportData", OZExportData.class);
		this.registerClass(OZTotoUtil.class.getSimpleName(), OZTotoUtil.class);
	}

	final void registerClass(String classname, Class classz) {
		classes.put(classname, classz);
	}

	@SuppressWarnings("unchecked")
	final void attachObject(String classname, int objectId, OZTotoObject object) {
		// Runtime and id are set before __init__, so the object can already reach its script twin
		// while it initializes.
		object.setRuntime(this);
		object.setObjectId(objectId);
		object.__init__();
		objects.put(objectId, object);
	}

	/**
	 * JavaScriptの「bind」から呼ばれた場合に、インスタンスを新規作成
	 * @param classname
	 * @param objectId
	 */
	final void createObject(String classname, int objectId) throws IllegalAccessException,
			InstantiationException {
		if (classes.containsKey(classname)) {
			// The class needs an accessible no-argument constructor; an instantiation failure
			// propagates to exec, which answers "undefined".
			attachObject(classname, objectId, (OZTotoObject) ((Class) classes.get(classname)).newInstance());
		}
	}

	/**
	 * Each object's __final__ clears its handlers, and the runtime is then dropped from the
	 * registry so its id no longer resolves.
	 */
	final void release() {
		Collection col = objects.values();
		Iterator itr = col.iterator();
		while (itr.hasNext()) {
			OZTotoObject obj = (OZTotoObject) itr.next();
			obj.__final__();
		}
		listenerOwners.clear();
		runtimes.remove(__id__());
	}

	public OZTotoFramework getFramework() {
		// The framework is expected to be the object bound under id 0; the result is null if none
		// is.
		return (OZTotoFramework) objects.get(0);
	}

	public OZTotoObject getObject(int objectId) {
		return (OZTotoObject) objects.get(objectId);
	}

	/**
	 * JavaScriptから対応するＪａｖａオブジェクトを取得する
	 * 
	 * @param objectExpression
	 *            JavaScriptの参照式
	 * @param syncRet
	 *            取得コールバック
	 */
	public void getObject(String objectExpression, IAsyncReturn syncRet) {
		// An empty expression answers null at once without running any script.
		if (WebResourceUtil.isEmpty(objectExpression)) {
			if (syncRet != null) {
				syncRet.onReturn(null);
			}
			return;
		}

		final int asyncId = _ozTotoWebView._totoInterface.registerObjectReturn(syncRet);
		// The expression is inserted as script text, and the page replies with its __id__ through
		// completeGetObject; for example, OZTotoFramework.navigator resolves to the Java object
		// bound under that id.
		eval(String.format("_toto_interface_.completeGetObject(%d,%d,JSON.stringify({result:%s.__id__}));", __id__(),
				asyncId, objectExpression));
	}

	/**
	 * Last Event Object.
	 * 
	 * @param json
	 */
	final void setLastEventJson(String json) {
		// Empty text is ignored, and malformed JSON is logged, leaving the previous last event in
		// place.
		if (!WebResourceUtil.isEmpty(json)) {
			try {
				setLastEvent(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	final JSONObject dispatchEventToHandler(OZTotoObject fromObj, int handleId, OZTotoEvent event) {
		OZTotoEventHandler handler = fromObj.getEventHandler(handleId);
		// A handler removed on the Java side leaves the event as the page sent it.
		if (handler != null) handler.onEvent(event);
		// The returned JSON is whatever the handler left in event.jsonObject, so handlers answer
		// the page by editing it.
		return event.jsonObject;
	}

	final void setLastEvent(JSONObject jo) {
		this.lastEvent = jo;
	}

	final JSONObject getLastEvent() {
		return lastEvent;
	}

	public void eval(final String script) {
		eval(script, null);
	}

	/**
	 * 
	 * @param script
	 *            the code you want to execute.
	 * @param syncRet
	 *            the interface to get return value.
	 */
	public void eval(final String script, final IAsyncReturn syncRet) {
		// A null script answers "" at once.
		if (script == null) {
			if (syncRet != null) {
				syncRet.onReturn("");
			}
			return;
		}
		final WebView webView = this._ozTotoWebView.getWebView();
		if (webView != null) {
			// Evaluation is queued on the UI thread; without a WebView nothing is queued and the
			// callback is not called.
			this._ozTotoWebView.getActivity().runOnUiThread(new JavascriptEvalTask(this, syncRet, script, webView));
		}
	}

	public OZTotoWebView getWebView() {
		return _ozTotoWebView;
	}

	public String getCurrentAppURL() {
		// The app URL comes from the viewer environment, not from this runtime's page URL.
		return ViewerEnvironment.getCurrentUrl();
	}

	public final String getPageURL() {
		return m_pageURL;
	}
}
