/*
 * Mediates between an OZTotoWebView and a native client that wants its embedding area. connect()
 * swaps in a new client, disconnecting the old one, records its target as the view's layout
 * position and returns the embedding layout. setVisible() and disconnect() notify a client and
 * then show, hide or detach the area. That client is taken from the runtime of the first key in
 * the view's viewerList, not from this host's own field.
 */
package oz.toto.framework;

import android.view.ViewGroup;

import java.util.Set;

public class OZTotoWebViewHost {
    private final OZTotoWebView webView;
    public IOZTotoWebViewHostClient client = null;
    private boolean visible = false;
    private String target = null;


    OZTotoWebViewHost(OZTotoWebView webView) {
	this.webView = webView;
    }


    public IOZTotoWebViewHostClient getClient() {
	return this.client;
    }

    public void disconnect() {
	this.setVisible(false);
	if (this.webView.viewerList == null) {
	    return;
	}
	Set viewerlistSet = this.webView.viewerList.keySet();
	IOZTotoWebViewHostClient newClient = null;
	if (!viewerlistSet.isEmpty()) {
	    // Uses whichever key the set's iterator returns first.
	    OZTotoRuntime runtime = OZTotoRuntime.getRuntime((Integer) viewerlistSet.iterator().next());
	    if (runtime instanceof OZTotoRuntime) {
		newClient = runtime.getWebView().getViewHost().client;
	    }
	}

	// When no client is found, neither the notification nor the detach happens.
	if (newClient != null) {
	    newClient.onWebViewHostDisconnected(this);
	    this.webView.detachEmbedding();
	}
    }

    public ViewGroup connect(IOZTotoWebViewHostClient newClient, String target) {
	// Connecting the same client again changes nothing and only returns the layout.
	if (newClient != this.client) {
	    this.disconnect();
	    this.client = newClient;
	    this.setTarget(target);
	    this.webView.setLayoutPosition(target);
	}
	return this.webView.getEmbeddingLayout();
    }

    public String getTarget() {
	return this.target;
    }

    public void setTarget(String target) {
	this.target = target;
    }

    public boolean isVisible() {
	return this.visible;
    }

    public void setVisible(boolean visible) {
	// A call with the current value does nothing; viewerList must be non-null by the time the
	// value changes.
	if (this.visible != visible) {
	    this.visible = visible;

	    Set viewerlistSet = this.webView.viewerList.keySet();
	    IOZTotoWebViewHostClient newClient = null;
	    if (!viewerlistSet.isEmpty()) {
		OZTotoRuntime runtime = OZTotoRuntime.getRuntime((Integer) viewerlistSet.iterator().next());
		if (runtime instanceof OZTotoRuntime) {
		    newClient = runtime.getWebView().getViewHost().client;
		}
	    }

	    if (newClient != null) {
		newClient.onWebViewHostVisibleChanged(this, this.visible);
		this.webView.setEmbeddingVisible(visible);
	    }
	}
    }

    public OZTotoWebView getWebView() {
	return this.webView;
    }
}
