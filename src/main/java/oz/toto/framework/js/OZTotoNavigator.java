/*
 * Lets script show or hide the navigator bar and its menu button by forwarding to the runtime's
 * web view. The visibility boolean is mapped to the web view's NAVIGATOR_VISIBLE or
 * NAVIGATOR_INVISIBLE constant, and the getters read state back from the same view.
 */
package oz.toto.framework.js;

import oz.toto.framework.OZTotoObject;
import oz.toto.framework.OZTotoWebView;

public class OZTotoNavigator extends OZTotoObject {
    public void setMenuButtonVisible(boolean value) {
        __runtime__()._ozTotoWebView.setNavigatorMenuButtonVisible(value);
    }

    public boolean isMenuButtonVisible() {
        return this.__runtime__()._ozTotoWebView.isNavigatorMenuButtonVisible();
    }

    public void setVisible(boolean v) {
        int vi = v ? OZTotoWebView.NAVIGATOR_VISIBLE : OZTotoWebView.NAVIGATOR_INVISIBLE;
        this.__runtime__()._ozTotoWebView.setNavigatorVisibility(vi);
    }

    public boolean isVisible() {
        return this.__runtime__()._ozTotoWebView.isNavigatorVisible();
    }

}
