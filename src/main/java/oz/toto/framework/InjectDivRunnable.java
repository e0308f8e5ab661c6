/*
 * Appends an empty div with id '__oz__div__' to the page body by loading a javascript: URL in the
 * owner's web view.
 */
package oz.toto.framework;

class InjectDivRunnable implements Runnable {
	final OZTotoInterface owner;
	
	InjectDivRunnable(OZTotoInterface ozti) {
		this.owner = ozti;
	}

	
	@Override
	public void run() {
		String script = "";
		script += "\tvar elemDiv = document.createElement('div');";
		script += " elemDiv.id = '__oz__div__';";
		script += " document.body.appendChild(elemDiv);";
		
		this.owner.webView.getWebView().loadUrl("javascript:" + script);
	}
}
