/*
 * Runnable that lays out the OZTotoWebView's inner web view, choosing the embedding or the bottom
 * layout.
 */
package oz.toto.framework;

import android.widget.LinearLayout;

class WebViewLayoutTask implements Runnable {
	final OZTotoWebView webView;

	WebViewLayoutTask(OZTotoWebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void run() {
		if (webView.isEmbeddingActive()) {
			// A self-target view keeps its current layout.
			if (webView.isSelfTarget()) return;
			if (webView.extractTarget(webView.layoutPosition)) {
				webView.setEmbeddingLayout();
			} else {
				webView.setBottomLayout();
			}
		} else {
			// Without active embedding the inner view fills its parent in both directions.
			webView.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}		
	}
}
