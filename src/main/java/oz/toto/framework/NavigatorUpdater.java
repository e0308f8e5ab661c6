/*
 * Shows or hides the web view's navigator bar. The first run creates it bottom-aligned at full
 * width and adds it to the view, and every run then sets its visibility from isNavigatorVisible.
 */
package oz.toto.framework;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class NavigatorUpdater implements Runnable {
	
	final OZTotoWebView webView;
	
	NavigatorUpdater(OZTotoWebView webView) {
		this.webView = webView;
	}
	
	public void run() {
		if(webView.navigatorLayout == null){
			webView.navigatorLayout = webView.createNavigator();				
			webView.navigatorLayout.setGravity(Gravity.BOTTOM);
			webView.addView(webView.navigatorLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}				
		
		if(webView.isNavigatorVisible()) {
			webView.navigatorLayout.setVisibility(View.VISIBLE);
		} else {
			webView.navigatorLayout.setVisibility(View.GONE);
		}
	}

}
