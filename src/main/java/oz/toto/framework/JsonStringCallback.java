/*
 * Async return adapter that parses a string result as JSON and hands the JSONObject to the wrapped
 * callback, sending an empty object when WebResourceUtil.isEmpty holds.
 */
package oz.toto.framework;

import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.util.WebResourceUtil;

class JsonStringCallback implements IAsyncReturn {
    final OZTotoObject owner;
    private final IAsyncReturn callback;

    JsonStringCallback(OZTotoObject owner, IAsyncReturn callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public void handleResult(String result) {
        // A null wrapped callback means the result is ignored.
        if (this.callback != null) {
            try {
                if (WebResourceUtil.isEmpty(result)) {
                    this.callback.onReturn(new JSONObject());
                }
                else {
                    this.callback.onReturn(new JSONObject(result));
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onReturn(Object object) {
        this.handleResult((String) object);
    }
}
