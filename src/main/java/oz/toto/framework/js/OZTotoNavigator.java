package oz.toto.framework.js;

import oz.toto.framework.OZTotoObject;

public class OZTotoNavigator extends OZTotoObject {
    public void setMenuButtonVisible(boolean value) {
        __runtime__()._ozTotoWebView.setNavigatorMenuButtonVisible(value);
    }

    public boolean isMenuButtonVisible() {
        return this.__runtime__()._ozTotoWebView.isNavigatorMenuButtonVisible();
    }

    public void setVisible(boolean v) {
        int vi = v ? 2 : 3;
        this.__runtime__()._ozTotoWebView.setNavigatorVisibility(vi);
    }

    public boolean isVisible() {
        return this.__runtime__()._ozTotoWebView.isNavigatorVisible();
    }

}
