/*
 * Waits for the page's answer to a navigator button action and decides whether the action name is
 * forwarded to the owning ButtonActionCallback's owner through postNavigatorArgs.
 */
package oz.toto.framework;

import org.json.JSONObject;

class NavigatorActionCallback implements IAsyncReturn {
    final ButtonActionCallback host;
    private final String actionName;

    NavigatorActionCallback(ButtonActionCallback host, String actionName) {
        this.host = host;
        this.actionName = actionName;
    }

    /**
     * Posts the action unless the page reports the key as handled for a button other than menu. A
     * null result or a missing "handled" or "button" key throws, and nothing is posted.
     */
    public void handleResult(JSONObject result) {
        try {
            // The button comparison ignores case. For example {"handled":true,"button":"Menu"}
            // posts, {"handled":true,"button":"back"} posts nothing, and {"handled":false} posts
            // without reading "button".
            if (result.getBoolean("handled")) {
                // Post only if the menu button was pushed
                if (result.getString("button").equalsIgnoreCase("menu")) {
                    this.host.owner.postNavigatorArgs(this.actionName);
                }
                // Otherwise, do nothing
            }
            else {
                // Not handled: always post
                this.host.owner.postNavigatorArgs(this.actionName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReturn(Object object) {
        // The cast is outside handleResult's try, so an answer that is not a JSONObject throws
        // ClassCastException to the caller.
        this.handleResult((JSONObject) object);
    }
}
