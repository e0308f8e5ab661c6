/*
 * Sends page-load progress to the owning view's progress bar, scaled by 100 so 0–100 becomes
 * 0–10000, the same scale as the 10000 set when a page finishes.
 */
package oz.toto.framework;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class OZTotoWebChromeClient extends WebChromeClient {
	final OZTotoWebView webView;
	
	OZTotoWebChromeClient(OZTotoWebView webView) {
		this.webView = webView;
	}
	

	@Override
	public void onProgressChanged(WebView view, int progress) {
		this.webView.progressBar.setProgress( progress * 100 );
	}
	
}
