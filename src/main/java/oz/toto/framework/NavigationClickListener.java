/*
 * Turns clicks on StatefulButton views into OZTotoWebView.navigatorAction calls, choosing home,
 * back, forward, refresh or menu from the button's current state.
 */
package oz.toto.framework;

import android.view.View;

import oz.toto.framework.util.StatefulButton;

class NavigationClickListener implements View.OnClickListener {
	final OZTotoWebView webView;

	NavigationClickListener(OZTotoWebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void onClick(View view) {
		// Clicks do nothing while the inner webView is null. States outside 0 to 4 are ignored,
		// and back and forward are sent only when the history allows them.
		if(webView.webView == null) return;

		// 0: home, 1: back, 2: forward, 3: refresh, 4: menu
		switch (((StatefulButton) view).getState()) {
			case 0:
				webView.navigatorAction("home", "goHome");
				break;

			case 1:
				if(webView.webView.canGoBack()) {
					webView.navigatorAction("back", "javascript:history.back();");
				}
				break;

			case 2:
				if(webView.webView.canGoForward()) {
					webView.navigatorAction("forward", "javascript:history.forward();");
				}
				break;

			case 3:
				webView.navigatorAction("refresh", "javascript:location.reload(true);");
				break;

			case 4:
				webView.navigatorAction("menu", "menu");
				break;
		}
	}
}
