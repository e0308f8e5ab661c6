/*
 * Hooks the embedded web view's page lifecycle and its resource loading. onPageStarted records the
 * URL and shows the progress bar. onPageFinished hides the bar, clears history once after a
 * pending reload, updates the navigator and releases runtimes. shouldInterceptRequest serves the
 * framework script from app assets, and other resources under the current URL from the local cache
 * when a cached file exists, falling back to the default loading otherwise. tel: links open the
 * dialer instead of loading.
 */
package oz.toto.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.InputStream;

import oz.toto.framework.util.WebResourceUtil;

class OZTotoWebViewClient extends WebViewClient {
	final OZTotoWebView webView;
	
	OZTotoWebViewClient(OZTotoWebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if ( OZTotoWebView.debugMode ) { System.out.println("onPageStarted URL =" + url); }
		
		this.webView.pageUrl = url;
		this.webView.progressBar.setVisibility(View.VISIBLE);
		this.webView.progressBar.bringToFront();
		
		super.onPageStarted(view, url, favicon);
	}

	
	@Override
	public void onPageFinished(WebView view, String url) {
		if ( OZTotoWebView.debugMode ) System.out.println("onPageFinished URL =" + url);
		
		super.onPageFinished(view, url);
		
		this.webView.progressBar.setProgress(10000);
		this.webView.progressBar.setVisibility(View.INVISIBLE);
		
		// History is cleared only after the reloaded page finishes, so that page becomes the first
		// entry; resetting the flag keeps later loads' history.
		if ( this.webView.pendingReload ) {
			this.webView.webView.clearHistory();
			this.webView.pendingReload = false;
		}
		
		this.webView.updateNavigator();
		
		this.webView._totoInterface.releaseRuntimes();
	}
	
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// Needs a non-empty current URL as prefix and a name ending in oztotoframework.js; if the
		// asset can't be opened, is is null and the request falls through to the default at the
		// end.
		if ( !WebResourceUtil.isEmpty(ViewerEnvironment.getCurrentUrl()) && url.startsWith(ViewerEnvironment.getCurrentUrl()) && url.endsWith("oztotoframework.js") ) {
			InputStream is = WebResourceUtil.openFrameworkScript(this.webView.activity);
			if ( is != null ) {
				System.out.println("Local oztotoframework.js loading...");
				try {
					return new WebResourceResponse(null, "UTF-8", is);
				} catch ( Throwable t ) {
					return super.shouldInterceptRequest(view, url);
				}
			}
		} else if ( url.startsWith(ViewerEnvironment.getCurrentUrl() + "/") ) {
			String resource = url.substring( (ViewerEnvironment.getCurrentUrl() + "/").length() );
			
			String queryString = "";
			int qs = resource.indexOf("?");
			// qs > 0 splits that into resource "img/a.png" and queryString "?v=2"; a '?' at index
			// 0 is left inside resource.
			if ( qs > 0 ) {
				queryString = resource.substring(qs);
				resource = resource.substring(0, qs);
			}
			
			String filepath = WebResourceUtil.getCachedFilePath(resource);
			if ( !WebResourceUtil.isEmpty(filepath) ) {
				// This URL is used only to derive the MIME type and as the fallback request; the
				// file itself is opened from filepath.
				String cachedFileUrl = "file://" + filepath + queryString;
			
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl(cachedFileUrl) );
				if ( OZTotoWebView.debugMode ) { System.out.println("Local cache Loading..."); }
				
				try {
					return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(filepath));
				} catch ( Throwable t ) {
					return super.shouldInterceptRequest(view, cachedFileUrl);
				}
			}
		}
		if ( OZTotoWebView.debugMode ) { System.out.println("shouldInterceptRequest Original URL =" + url); }
		
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if ( OZTotoWebView.debugMode ) { System.out.println("shouldOverrideUrlLoading=" + url); }
		
		// tel: links start the dialer, and returning true keeps the web view from loading them.
		if ( url.startsWith("tel:") ) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

			this.webView.activity.startActivity(intent);

			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
}
