/*
 * Shows an app URL in an OZTotoWebView that fills the whole Activity, and logs the view's page
 * load, page unload and menu-button callbacks. The URL comes from the launching Intent's "url"
 * extra.
 */
package oz.toto.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import oz.toto.framework.OZTotoRuntime;
import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.OZTotoWebViewListener;

/**
 * The host app's part: an Activity whose content is an OZTotoWebView pointed at the app URL given
 * as the "url" extra.
 */
public class ExampleActivity extends Activity implements OZTotoWebViewListener {
    OZTotoWebView totoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        totoView = new OZTotoWebView(this);
        setContentView(totoView);
        // The listener is attached before run starts loading, so the first page's callbacks reach
        // this Activity.
        totoView.setTotoWebViewListener(this);
        totoView.run(getIntent().getStringExtra("url"));
    }

    public void onPageLoad(OZTotoRuntime runtime) {
        Log.i("Example", "page loaded: " + runtime.getPageURL());
    }

    public void onPageUnload(OZTotoRuntime runtime) {
        Log.i("Example", "page unloaded: " + runtime.getPageURL());
    }

    public void onSelectedMenuButton() {
        Log.i("Example", "menu button");
    }
}
