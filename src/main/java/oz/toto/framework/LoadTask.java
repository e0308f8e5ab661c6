/*
 * Loads the current manifest's page into the wrapped WebView. doInBackground only passes its first
 * Boolean through, and onPostExecute builds the online or offline URL from the manifest stored in
 * ViewerEnvironment.sharedValues under the current URL.
 */
package oz.toto.framework;

import android.os.AsyncTask;

class LoadTask extends AsyncTask<Boolean, Void, Boolean> {
	final OZTotoWebView webView;
	
	LoadTask(OZTotoWebView webView) {
		this.webView = webView;
	}
	
	/**
	 * execute needs at least one Boolean, since index 0 is read unconditionally.
	 */
	protected Boolean resolveResult(Boolean... result) {
		return result[0];
	}

	protected void loadTargetUrl(Boolean visible) {
		if(webView.webView == null) return;
		
		Manifest manifest = ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl());
		if(manifest == null) {
			ViewerEnvironment.showOnUiThread(webView.activity, "Toto Domain is null.");
			webView.webView.loadUrl("");
			return;
		}
	
		// 1: remote manifest
		if(manifest.sourceType == 1){		
			// controlPath overwrites onlineUrl on the shared manifest itself, so it persists for
			// later loads of that manifest.
			if(webView.controlPath != null && !webView.controlPath.equals("")) 
				manifest.onlineUrl = webView.controlPath;
			
			// A remote manifest without an online page opens its offline page.
			String url = (manifest.onlineUrl != null) ? manifest.onlineUrl : (manifest.offlineUrl != null ? manifest.offlineUrl : "");
			if( !url.toLowerCase().startsWith("http://") && 
				!url.toLowerCase().startsWith("https://")){
				url = webView.baseUrl + url;
			}		
			
			if(webView.target != null && !webView.target.equals(""))
				url = url + "?" + webView.target;
			
			webView.webView.loadUrl(url);	
		}
		else{		
			if(webView.controlPath != null && !webView.controlPath.equals(""))
				manifest.offlineUrl = webView.controlPath;
			
			// Local pages always get baseUrl, with no absolute-URL check.
			String url = webView.baseUrl + manifest.offlineUrl;
			
			if(webView.target != null && !webView.target.equals(""))
				url = url + "?" + webView.target;
			
			webView.webView.loadUrl(url);
		}
	}
	
	protected void onPostExecute(Boolean visible){
		this.loadTargetUrl(visible);
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		return this.resolveResult(params);
	}
}
