/*
 * Runnable that runs a script in a WebView by loading it as a javascript: URL. Without a callback
 * the script runs bare. With one, the callback is registered with the runtime's interface, and the
 * script is wrapped so that its eval result goes to completeEval as JSON, tagged with the runtime
 * id and the callback id.
 */
package oz.toto.framework;

import android.webkit.WebView;

class JavascriptEvalTask implements Runnable {
    final OZTotoRuntime runtime;
    private final IAsyncReturn callback;
    private final String script;
    private final WebView webView;

    JavascriptEvalTask(
        OZTotoRuntime runtime,
        IAsyncReturn callback,
        String script,
        WebView webView) {
        this.runtime = runtime;
        this.callback = callback;
        this.script = script;
        this.webView = webView;
    }

    @Override
    public void run() {
        String code = null;

        if (this.callback == null) {
            code = "javascript:" + this.script;
        }
        else {
            // The returned id is what completeEval carries back, so the later result can be
            // matched to this callback.
            int callbackId =
                this.runtime
                    ._ozTotoWebView
                    ._totoInterface
                    .registerAsyncReturn(this.callback);

            // The script sits inside eval('...'), so backslashes, single quotes and line breaks
            // are escaped: x='a' becomes x=\'a\'.
            code =
                String.format(
                    "javascript:" +
                    "_toto_interface_.completeEval(" +
                        "%d,%d,JSON.stringify({result:" +
                    "eval('%s')" +
                    "}));",
                    this.runtime.__id__(),
                    callbackId,
                    this.script.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"));
        }

        // With a null WebView the script is not run; any load error is printed and swallowed
        // rather than thrown to the thread running this task.
        try {
            if (this.webView != null) {
                this.webView.loadUrl(code);
            }
        }
        catch (Throwable ex) {
            System.out.println("WebView error : " + ex.getLocalizedMessage());
        }
    }
}
