/*
 * Applies one of three layout updates to an OZTotoWebView. With injectScript, it loads a script
 * that adds the '__oz__div__' div followed by either the embedding or the bottom script. Otherwise
 * a positive width and height place embedLayout absolutely, scaled by the web view's zoom and
 * offset by its scroll. Failing that, a non-negative top sets the web view's height.
 */
package oz.toto.framework;

import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

class LayoutUpdateRunnable implements Runnable {
	final OZTotoWebView webView;
	private final boolean injectScript;
	private final boolean bottom;
	private final int width;
	private final int height;
	private final int left;
	private final int top;
	
	LayoutUpdateRunnable(OZTotoWebView webView, boolean injectScript, boolean bottom, int width, int height, int left, int top) {
		this.webView = webView;
		this.injectScript = injectScript;
		this.bottom = bottom;
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
	}

	
	@Override
	public void run() {
		if ( this.injectScript ) {
			String script = "";
			script += "var elemDiv = document.createElement('div');";
			script += " elemDiv.id = '__oz__div__';";
			script += " document.body.appendChild(elemDiv);\t";
			
			if ( !this.bottom )
				script += this.webView.buildEmbeddingScript();
			else
				script += this.webView.buildBottomScript();
			
			// This text starts with "} else {", so it closes a block that the embedding or bottom
			// script leaves open.
			script += " } else { console.debug('invalid oztotoframework.js error. setDivContentRect()');}";
			
			this.webView.webView.loadUrl("javascript:" + script);
			return;
		}
		
		if ( this.width > 0 && this.height > 0 ) {
			int sx = this.left;
			int sy = this.top;
			
			// Page coordinates become view pixels: left 10 at scale 2.0 with scrollX 50 gives sx =
			// 10*2.0+50 = 70.
			sx = (int) (sx * this.webView.webView.getScale() + this.webView.webView.getScrollX());
			sy = (int)(sy * this.webView.webView.getScale() + this.webView.webView.getScrollY());
			
			int w = this.width;
			int h = this.height;
			
			w = (int)(w * this.webView.webView.getScale());
			h = (int)(h * this.webView.webView.getScale());
			
			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(w, h, sx, sy);
			
			this.webView.embedLayout.setLayoutParams(lp);
			this.webView.embedLayout.requestLayout();
		} else if ( this.top >= 0 && this.webView.webView != null ) {
			int h = (int)(this.top * this.webView.webView.getScale() + this.webView.webView.getScrollY());
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
			this.webView.webView.setLayoutParams(lp);
			
			this.webView.webView.requestLayout();
			this.webView.webContainer.requestLayout();
		}
	}
	
}
