/*
 * Serves as the JavaScript bridge object: the page calls exec with a runtime id, an opcode and
 * JSON arguments, and gets back a string that the script evaluates as a literal. An "init" call
 * checks the page location and the script version, creates an OZTotoRuntime and returns its id,
 * which every later call must pass. Later opcodes handle the page lifecycle, event callbacks,
 * binding Java objects to script objects and reflective method calls. Asynchronous results travel
 * the other way: Java registers a callback under a numeric id and evaluates script, and the page
 * answers through completeEval or completeGetObject with that id. Runtimes unloaded by the page
 * are queued, and they are released only when releaseRuntimes runs.
 */
package oz.toto.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.util.WebResourceUtil;

public final class OZTotoInterface {
	OZTotoWebView webView = null;
	/**
	 * Matches the name that the generated script in OZTotoRuntime.getObject calls back through, so
	 * the two must change together.
	 */
	static String jsInterfaceName = "_toto_interface_";

	public OZTotoInterface(OZTotoWebView webView) {
		this.webView = webView;
	}

	/**
	 * Ids of runtimes whose page sent pageUnload; they stay registered until releaseRuntimes
	 * drains this list.
	 */
	public List runTimeReleaseList = new ArrayList();
	void releaseRuntimes(){
		Iterator itr = runTimeReleaseList.iterator();
		while (itr.hasNext()) {
			// An id whose runtime is already gone from the registry yields null and is skipped.
			OZTotoRuntime runtime = OZTotoRuntime.getRuntime((Integer)itr.next());
			if(runtime != null){
				runtime.release();
			}
		}
		// Cleared after the pass so each queued id is released at most once.
		runTimeReleaseList.clear();
	}

	private final AtomicInteger asyncIdCounter = new AtomicInteger();
	/**
	 * Pending completeEval callbacks keyed by id; ids start at 1, and each entry is removed when
	 * its answer arrives.
	 */
	private final HashMap asyncReturns = new HashMap();
	int registerAsyncReturn(IAsyncReturn asyncReturn) {
		int id = asyncIdCounter.addAndGet(1);
		asyncReturns.put(id, asyncReturn);
		return id;
	}

	@JavascriptInterface
	public void completeEval(int runtimeId, int asyncId, String result) {
		try {
			// Removing first means a repeated or unknown id finds nothing and returns without
			// calling back.
			IAsyncReturn syncRet = (IAsyncReturn) asyncReturns.remove(asyncId);
			if(syncRet == null) return;

			// An empty answer or "{}" goes to the callback unparsed; otherwise the text must be an
			// object with a "result" key, so {"result":5} gives onReturn("5").
			if ("{}".equals(result) || WebResourceUtil.isEmpty(result)) {
				syncRet.onReturn(result);
			} else {
				JSONObject jsonObject = new JSONObject(result);
				// A missing "result" key or malformed text throws JSONException, which is caught
				// below, so the callback, already removed from the map, is never called.
				Object obj = jsonObject.get("result");
				if(syncRet != null){
					syncRet.onReturn(obj == null ? null : obj.toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Used by OZTotoRuntime#getObject(String, IAsyncReturn)
	private final AtomicInteger objectIdCounter = new AtomicInteger();
	/**
	 * Pending completeGetObject callbacks use an id sequence separate from asyncReturns, so the
	 * same number can be live in both maps.
	 */
	private final HashMap objectReturns = new HashMap();
	int registerObjectReturn(IAsyncReturn objReturn){
		int id = objectIdCounter.addAndGet(1);
		objectReturns.put(id, objReturn);
		return id;
	}
	@JavascriptInterface
	public void completeGetObject(int runtimeId, int objectCallId, String objJson){
		try {
			IAsyncReturn syncRet = (IAsyncReturn) objectReturns.remove(objectCallId);
			if(WebResourceUtil.isEmpty(objJson)){
				syncRet.onReturn(null);
			}else{
				JSONObject jObj = new JSONObject(objJson);
				// The page sends the object's __id__, which is looked up in the calling runtime's
				// object map; an id not bound there reaches the callback as null.
				int retId = jObj.getInt("result");
				if(syncRet != null){
					OZTotoRuntime runtime = OZTotoRuntime.getRuntime(runtimeId);
					syncRet.onReturn(runtime.getObject(retId));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns text that the page evaluates: "undefined" for any rejection, unknown opcode or
	 * thrown error, "" for commands with no value, and otherwise a literal built from the result.
	 */
	@JavascriptInterface
	public String exec(int runtimeId, String opcode, String args) {
		try {
			if (WebResourceUtil.isEmpty(opcode)) {
				return "undefined";
			}

			// Null for an unknown id; only init may go on without a live runtime.
			OZTotoRuntime runtime = OZTotoRuntime.getRuntime(runtimeId);
			if ("init".equals(opcode)) {
				// 例外チェック
				// アプリ配下のみ許可 & 配備側のバージョンと合っていないといけない
				JSONObject jsonObject = new JSONObject(args);
				String location = jsonObject.getString("location");
				String version  = jsonObject.getString("version");
				String prodVersion = webView.getProductVersion();
				prodVersion = (prodVersion == null ? "" : prodVersion);
				String engVersion = webView.getEngineVersion();
				engVersion = (engVersion == null ? "" : engVersion);
				System.out.println("OZTotoFramework Product Version : "+prodVersion);
				// The page's own location can't be trusted: the check uses the page the WebView started.
				String pageUrl = webView.pageUrl;
				if (WebResourceUtil.isEmpty(pageUrl)
						|| WebResourceUtil.isEmpty(ViewerEnvironment.getCurrentUrl())
						|| !pageUrl.startsWith(ViewerEnvironment.getCurrentUrl() + "/")) {
					System.out
					.println("Not supported URL Error. Page URL is ="
							+ pageUrl);
					return "undefined";
				}
				// The script version must equal the engine version exactly; a null engine version
				// became "" above, so it never matches a non-empty script version.
				if (WebResourceUtil.isEmpty(version)
						|| !engVersion.equals(version)) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(webView.activity);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.setMessage("Script version and engine version is different.");
					// The dialog is handed to handler rather than shown from this bridge call,
					// because JavascriptInterface methods do not run on the UI thread.
					handler.post(new Runnable() { public void run() { builder.show(); }});
					System.out
					.println("Not supported Version Error. Page Script version="
							+ version
							+ ", original Engine Version = "
							+ engVersion);
					return "undefined";
				}

				if(OZTotoWebView.getDebugMode() && !"setLastEvent".equals(opcode)){
					System.out.println("runtimeId="+runtimeId+", opcode="+opcode+", args="+args);
				}

				// The location sent by the page becomes the runtime's page URL, which is later
				// reported in the onPageLoaded event.
				runtime = OZTotoRuntime.create(webView, location);
				scheduleRuntimeSetup(runtime);
				webView.setRuntime(true, runtime);
				// The page keeps this id and passes it as runtimeId on every later call.
				return String.valueOf(runtime.__id__());
			}

			if (runtime == null) {
				return "undefined";
			}

			if(OZTotoWebView.getDebugMode() && !"setLastEvent".equals(opcode)){
				System.out.println("runtimeId="+runtimeId+", opcode="+opcode+", args="+args);
			}

			if ("pageUnload".equals(opcode)) {
				// ページアンロード
				runTimeReleaseList.add(runtimeId);
				webView.setRuntime(false, runtime);

				if(webView.getOZTotoWebViewListener() != null){
					webView.getOZTotoWebViewListener().onPageUnload(runtime);
				}
				return "";
			} else if ("pageLoaded".equals(opcode)) {
				if(webView.getOZTotoWebViewListener() != null){
					webView.getOZTotoWebViewListener().onPageLoad(runtime);
				}
				// フレームワークへonPageLoadedイベント発行
				JSONObject jsonObject = new JSONObject();
				// getFramework returns the object bound under id 0, so pageLoaded expects that
				// object to be bound already.
				jsonObject.put("url", runtime.getPageURL());
				runtime.getFramework().dispatchEvent("onPageLoaded", jsonObject);
				return "";
			} else if ("setLastEvent".equals(opcode)) {
				// Stores the last event JSON on the runtime.
				runtime.setLastEventJson(args);
				return "";
			} else if ("defineClass".equals(opcode)) {
				// JavaScriptにエクスポートされているクラス以外は追加の定義は
				// 当分できないので実際は何もせずにskip
				return "";
			} else if ("event.callback".equals(opcode)) {
				// Any failure in this block is swallowed, and control falls through to the
				// __class__/__id__ handling below.
				try{
					JSONObject json = new JSONObject(args);
					// The handler id is the one that addEventListener returned; listenerOwners
					// maps it to the id of the owning object.
					int hid = json.getInt("handler");
					JSONObject jsonObject = json.getJSONObject("event");

					if (jsonObject != null) {
						String eventName = jsonObject.getString("__eventName__");
						OZTotoEvent event = new OZTotoEvent();
						event.jsonObject = json;
						event.eventName = eventName;

						int oid = (Integer) runtime.listenerOwners.get(hid);
						OZTotoObject obj = runtime.getObject(oid);
						JSONObject retJson = runtime.dispatchEventToHandler(obj, hid, event);
						if(retJson != null){
							// Parentheses make the script read the returned text as an object
							// literal rather than as a block.
							return "(" + retJson.toString() + ")";
						}
						return "()";
					}
				}catch(Exception e){
				}
			} else if ("event.remove".equals(opcode)) {
				// 「イベント登録情報」から該当「handler」のイベント情報を削除する
				// 「EventHandler」オブジェクトのみ処理すればいい、マップから削除でＯＫ
				try{
					JSONObject json = new JSONObject(args);
					int hid = json.getInt("handler");
					// Handle ids come from the runtime's object id counter, which starts at 100,
					// so smaller values are not listener handles and are ignored.
					if(hid >= 100){
						int oid = (Integer) runtime.listenerOwners.get(hid);
						OZTotoObject obj = runtime.getObject(oid);
						if(obj != null){
							obj.removeEventListener(hid);
						}else{
							return "";
						}

						// Both the handler on the owner and its owner entry are dropped, so later
						// callbacks for this id find no owner.
						runtime.listenerOwners.remove(hid);

						return "";
					}else{
						return "";
					}
				}catch(Exception e){
				}
			}

			// Every remaining opcode needs args that carry __class__ and __id__; a missing key
			// throws and ends in "undefined".
			JSONObject jsonObject = new JSONObject(args);
			String className = jsonObject.getString("__class__");
			int objectId = jsonObject.getInt("__id__");

			if (WebResourceUtil.isEmpty(className)) {
				System.out.println("classname[" + className + "] is error.");
				return "undefined";
			}
			if (objectId < 0) {
				return "undefined";
			}

			// bind creates the Java object only when the class name is registered with the
			// runtime; unknown names are skipped without an error.
			if ("bind".equals(opcode)) {
				// Creates the Java object bound to the JavaScript object.
				runtime.createObject(className, objectId);
				return "";

			} else if ("call".equals(opcode)) {
				OZTotoObject object = runtime.getObject(objectId);
				if (object == null) {
					return "undefined";
				}

				Method method = findMethod(object, jsonObject.getString("__name__"));
				if (method != null) {
					Object[] objs = buildArgs(method, jsonObject);
					Object obj = method.invoke(object, objs);
					if (obj != null) {
						// Results map to script literals: strings are quoted, arrays become JSON
						// arrays, JSONObjects are parenthesized, and anything else, such as a
						// number or boolean, is sent as its toString text.
						if (obj instanceof CharSequence) {
							// A JSON string literal, which the script reads as the same text
							return JSONObject.quote(obj.toString());
						} else if (obj.getClass().isArray()) {
							JSONArray jsonArray = new JSONArray();
							int arrCount = Array.getLength(obj);
							for(int i = 0; i < arrCount; i ++){
								jsonArray.put(i, Array.get(obj, i));
							}
							return jsonArray.toString();
						} else if (obj instanceof JSONObject) {
							return "(" + obj.toString() + ")";
						}
						return obj.toString();
					} else {
						return "undefined";// It will return ECMA "Undefined".
					}
				}
			}
		} catch (Throwable e) {
			// Errors thrown by the invoked method also arrive here, wrapped by reflection, and the
			// caller sees "undefined".
			e.printStackTrace();
		}
		return "undefined";
	}

	/**
	 * Declared methods of the object's own class are searched first, at any visibility. Only then
	 * are public inherited methods searched, limited to those declared in OZTotoObject or a
	 * subclass, so Object methods such as toString cannot be reached. The first name match is
	 * used, so overloads are not told apart.
	 */
	private Method findMethod(OZTotoObject object, String methodName) {
		Method methods[] = object.getClass().getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(methodName)) {
				return method;
			}
		}
		// SuperClass
		methods = object.getClass().getMethods();
		for (Method method : methods) {
			if (method.getName().equals(methodName)) {
				if (OZTotoObject.class.isAssignableFrom(method.getDeclaringClass())) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Turns __args__ into an array the size of the method's parameter list, mapping
	 * JSONObject.NULL to null. No type conversion is done, so parameters must accept the org.json
	 * value types. For a three-parameter method, [1,null] becomes {1, null, null}; for a
	 * one-parameter method, [1,2] becomes {1}.
	 */
	private Object[] buildArgs(Method method, JSONObject jsonObject) throws JSONException {
		JSONArray args = jsonObject.getJSONArray("__args__");
		int argsClass = method.getParameterTypes().length;
		int argsCount = args.length();
		Object[] objs = new Object[argsClass];
		if(argsClass == argsCount){
			for (int i = 0; i < objs.length; i++) {
				if (args.get(i) == JSONObject.NULL){
					objs[i] = null;
				}else{
					objs[i] = args.get(i);
				}
			}
			return objs;
		}
		if(argsClass > argsCount){
			for (int i = 0; i < objs.length; i++) {
				if(i < argsCount){
					if (args.get(i) == JSONObject.NULL){
						objs[i] = null;
					}else{
						objs[i] = args.get(i);
					}
				}else{
					objs[i] = null;
				}
			}
			return objs;
		} else {
			// argsCount > argsClass
			for (int i = 0; i < objs.length; i++) {
				if (args.get(i) == JSONObject.NULL){
					objs[i] = null;
				}else{
					objs[i] = args.get(i);
				}
			}
			return objs;
		}
	}

	/**
	 * Created without a looper argument, so it posts to the thread that constructs this interface;
	 * dialogs, setup and button runnables all go through it.
	 */
	private Handler handler = new Handler();

	/**
	 * The InjectDivRunnable runs half a second after init, on handler's thread.
	 */
	private void scheduleRuntimeSetup(OZTotoRuntime runtime) {
		handler.postDelayed(new InjectDivRunnable(this), 500);
	}

	@JavascriptInterface
	public void setDivContentRect(int left, int top, int width, int height,
			boolean runLoadUrlSetDiv, boolean runLoadUrlSetBottom) {
		this.webView.setDivContentRect(left, top, width, height, runLoadUrlSetDiv,
				runLoadUrlSetBottom);
	}

	/**
	 * With a runtime attached, the navigator's __id__ is first read from script, and
	 * ButtonActionCallback carries key and action on; otherwise only the action is posted through
	 * handler.
	 */
	public void navigatorAction(String key, String action) {
		if (webView.isRuntimeAttached()) {
			OZTotoRuntime runtime = webView.getRuntime();
			String script = "OZTotoFramework.navigator" + ".__id__";
			IAsyncReturn syncRet = new ButtonActionCallback(this, runtime,
					key, action);
			runtime.eval(script, syncRet);
		} else {
			postNavigatorArgs(action);
		}
	}

	void postNavigatorArgs(String action) {
		handler.post(new ButtonCommandRunnable(this, action));
	}
}
