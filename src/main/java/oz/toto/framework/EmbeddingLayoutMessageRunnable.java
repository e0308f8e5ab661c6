/*
 * Keeps the target OZTotoWebView so that run, called from any thread, can reach its handler.
 */
package oz.toto.framework;

import android.os.Message;

class EmbeddingLayoutMessageRunnable implements Runnable {
	final OZTotoWebView webView;
	EmbeddingLayoutMessageRunnable(OZTotoWebView webView) {
		this.webView = webView;
	}

	
	@Override
	public void run() {
		// Posts message 1002 so the web view's handler processes it on its own thread.
		Message m = this.webView.handler.obtainMessage(1002);
		this.webView.handler.sendMessage(m);
	}
	
}
