/*
 * Sends the results of asynchronous native work back to script by evaluating a call on the
 * script-side OZTotoFramework object, keyed by the unique id the script registered.
 */
package oz.toto.framework.js;

import org.json.JSONObject;

import oz.toto.framework.OZTotoObject;

public class OZTotoFramework extends OZTotoObject {
    public void cancelAsyncReturn(String uniqueId) {
        __runtime__().eval("OZTotoFramework.cancelAsyncReturn('" + uniqueId + "')");
    }

    public void applyAsyncReturn(String uniqueId, Object obj) {
        String _param = null;
        // JSON objects and other non-strings are inlined as script literals, while strings are
        // quoted so they arrive as string values. A null object drops the second argument, so id
        // "7" with "hi" evaluates applyAsyncReturn('7',"hi").
        if ( obj instanceof JSONObject) {
            _param = obj.toString();
        } else
        if ( obj instanceof String ) {
            _param = JSONObject.quote((String) obj);
        } else if ( obj != null ) {
            _param = obj.toString();
        }

        __runtime__().eval("OZTotoFramework.applyAsyncReturn("
                + "'" + uniqueId + "'"
                + (obj == null ? "" : ("," + _param))
                + ")"
        );
    }
}
