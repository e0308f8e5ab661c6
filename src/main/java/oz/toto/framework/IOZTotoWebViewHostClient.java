/*
 * Callback interface by which an OZTotoWebViewHost tells its client that it has disconnected or
 * changed visibility.
 */
package oz.toto.framework;

public interface IOZTotoWebViewHostClient {
	public void onWebViewHostDisconnected(OZTotoWebViewHost webViewHost);
	public void onWebViewHostVisibleChanged(OZTotoWebViewHost webViewHost, boolean visible);
}
