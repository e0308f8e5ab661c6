/*
 * Callbacks for page load and unload, each given the runtime, and for menu-button selection.
 */
package oz.toto.framework;

public interface OZTotoWebViewListener {
    public void onPageLoad(OZTotoRuntime viewer);

    public void onPageUnload(OZTotoRuntime viewer);

    public void onSelectedMenuButton();
}
