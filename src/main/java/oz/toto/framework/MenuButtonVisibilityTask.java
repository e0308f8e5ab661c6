/*
 * Shows or hides the web view's settingLayout. If none exists yet, an empty LinearLayout is made
 * on its activity first, so there is always a view whose visibility can be set.
 */
package oz.toto.framework;

import android.view.View;
import android.widget.LinearLayout;

class MenuButtonVisibilityTask implements Runnable {
	final OZTotoWebView webView;
	private final boolean visible;

	MenuButtonVisibilityTask(OZTotoWebView webView, boolean visible) {
		this.webView = webView;
		this.visible = visible;
	}

	@Override
	public void run() {
		if(webView.settingLayout == null) webView.settingLayout = new LinearLayout(webView.activity);
		if(visible) {
			webView.settingLayout.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden layout also takes no space.
			webView.settingLayout.setVisibility(View.GONE);
		}
	}
}
