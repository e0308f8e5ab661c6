/*
 * Base class for Java objects mirrored by script objects: the runtime sets the object's runtime
 * and id when it is created, and the object reaches its script twin by evaluating calls on
 * OZTotoFramework.__ref__[id]. Event listeners registered here are kept in a local handle map and
 * also recorded in the runtime's listenerOwners, which is how the bridge routes incoming event
 * callbacks back to the right handler.
 */
package oz.toto.framework;

import java.util.HashMap;

import org.json.JSONObject;

import oz.toto.framework.util.WebResourceUtil;

public class OZTotoObject {
	private OZTotoRuntime runtime;
	private int objectId;
	private HashMap eventHandlers;

	public OZTotoObject() {
		this.eventHandlers = new HashMap();
	}

	final void setRuntime(OZTotoRuntime runtime) {
		this.runtime = runtime;
	}

	public OZTotoRuntime __runtime__() {
		return runtime;
	}

	final void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int __id__() {
		return objectId;
	}

	/**
	 * This method will be called just after a new instance is created.
	 * */
	public void __init__() {
		eventHandlers.clear();
	}

	/**
	 * This method is called just before an instance is destroyed.
	 * */
	public void __final__() {
		eventHandlers.clear();
	}

	public void dispatchEvent(String eventName, JSONObject jsonObject, IAsyncReturn syncRet) {
		if (eventName == null) {
			return;
		}
		// The event name goes inside single quotes, and the JSON text is appended as a second
		// argument only when present.
		String script = "OZTotoFramework.__ref__[" + __id__() + "].dispatchEvent('" + eventName + "'"
				+ (jsonObject == null ? "" : ("," + jsonObject.toString()))
				+ ")";
		// The caller's callback is wrapped so that it receives the answer through
		// JsonResultCallback; a null callback stays null.
		syncRet = syncRet == null ? null : new JsonResultCallback(this, syncRet);
		__runtime__().eval(script, syncRet);
	}

	/**
	 * Works like dispatchEvent, but takes ready-made JSON text instead of a JSONObject and wraps
	 * the callback in JsonStringCallback.
	 */
	public void dispatchEventBigSizeJson(String eventName, String jsonString, IAsyncReturn syncRet) {
		if (eventName == null) {
			return;
		}
		String script = "OZTotoFramework.__ref__[" + __id__() + "].dispatchEvent('" + eventName + "'"
				+ (jsonString == null ? "" : ("," + jsonString))
				+ ")";
		syncRet = syncRet == null ? null : new JsonStringCallback(this, syncRet);
		__runtime__().eval(script, syncRet);
	}
	/**
	 * Dispatches an event to the JavaScript object without a return callback.
	 * @param eventName
	 * @param jsonObject
	 */
	public void dispatchEvent(String eventName, JSONObject jsonObject) {
		dispatchEvent(eventName, jsonObject, null);
	}

	/**
	 * Returns -1 for an empty name without registering anything.
	 */
	public int addEventListener(String eventName, OZTotoEventHandler eventHandler) {
		if (WebResourceUtil.isEmpty(eventName)) {
			return -1;
		}
		// Handle ids share the runtime's object id counter, so they are 100 or above and never
		// repeat another id it hands out.
		final int handleId = __runtime__().newObjectId();
		String script = "OZTotoFramework.__ref__[" + __id__() + "]" + ".addEventListener('" + eventName + "', "
				+ handleId + ");";
		IAsyncReturn rc = new EventListenerCallback(this, eventName, handleId);
		__runtime__().eval(script, rc);
		eventHandlers.put(handleId, eventHandler);
		/** リスナーの追加 */
		__runtime__().listenerOwners.put(handleId, __id__());

		return handleId;
	}

	/**
	 * Removes only the local handler; the runtime's listenerOwners entry is dropped separately by
	 * the bridge's event.remove.
	 */
	public void removeEventListener(int handleId) {
		eventHandlers.remove(handleId);
	}

	public OZTotoEventHandler getEventHandler(int handleId) {
		return (OZTotoEventHandler) eventHandlers.get(handleId);
	}

}
