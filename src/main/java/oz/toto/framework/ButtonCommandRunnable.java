/*
 * Carries out a button command on the owner's web view: "goHome" reloads the home page, "menu"
 * notifies the listener, and any other string is loaded as a URL.
 */
package oz.toto.framework;

class ButtonCommandRunnable implements Runnable {
	final OZTotoInterface owner;
	private final String command;
	
	ButtonCommandRunnable(OZTotoInterface ozti, String command) {
		this.owner = ozti;
		this.command = command;
	}
	
	@Override
	public void run() {
		if ( "goHome".equals(this.command) ) {
			this.owner.webView.loadHomePage(false);
		} else if ( "menu".equals(this.command) ) {
			this.owner.webView.getOZTotoWebViewListener().onSelectedMenuButton();
		} else {
			this.owner.webView.getWebView().loadUrl(this.command);
		}
	}
	
}
