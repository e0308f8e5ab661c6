/*
 * Turns an asynchronous result into a navigator "action" event. onReturn takes the returned object
 * as a numeric navigator id and looks that navigator up in the runtime. If it is found, the
 * runtime's last event is cleared and an event is dispatched with the button name and
 * handled=false. A NavigatorActionCallback bound to this object's action receives the result, and
 * any parse or cast error is printed and swallowed.
 */
package oz.toto.framework;

import org.json.JSONObject;

import oz.toto.framework.js.OZTotoNavigator;

class ButtonActionCallback implements IAsyncReturn {
	final OZTotoInterface owner;
	private final OZTotoRuntime runtime;
	private final String button;
	private final String action;
	
	ButtonActionCallback(OZTotoInterface ozti, OZTotoRuntime runtime, String button, String action) {
		this.owner = ozti;
		this.runtime = runtime;
		this.button = button;
		this.action = action;
	}

	
	public void dispatchAction(String navigatorId) {
		try {
			// A non-numeric id throws here and is caught below, so nothing is dispatched.
			int id = Integer.parseInt(navigatorId);
			OZTotoNavigator navigator = (OZTotoNavigator)this.runtime.getObject(id);
			if ( navigator != null ) {
				this.runtime.setLastEvent(null);
				JSONObject eventProperties = new JSONObject();
				eventProperties.put("button", this.button);
				eventProperties.put("handled", false);
				navigator.dispatchEvent("action", eventProperties, new NavigatorActionCallback(this, this.action));
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onReturn(Object object) {
		dispatchAction((String)object);
	}
	
}
