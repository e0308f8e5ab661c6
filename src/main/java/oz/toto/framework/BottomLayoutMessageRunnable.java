/*
 * Holds an OZTotoWebView so that a later run, on whatever thread executes it, can reach that
 * view's handler.
 */
package oz.toto.framework;

import android.os.Message;

class BottomLayoutMessageRunnable implements Runnable {
	final OZTotoWebView webView;
	
	BottomLayoutMessageRunnable(OZTotoWebView webView) {
		this.webView = webView;
	}
	
	
	@Override
	public void run() {
		// Posts message 1001 so the web view's handler processes it on its own thread.
		Message m = this.webView.handler.obtainMessage(1001);
		this.webView.handler.sendMessage(m);
	}
	
}
