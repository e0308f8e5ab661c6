/*
 * Runs layout changes on this handler's thread: what 1001 calls setBottomLayout, 1002 calls
 * setEmbeddingLayout, and other codes are ignored.
 */
package oz.toto.framework;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	final OZTotoWebView webView;
	
	MessageHandler(OZTotoWebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1001:
			webView.setBottomLayout();
			break;
		case 1002:
			webView.setEmbeddingLayout();
			break;
		}
	}
}
