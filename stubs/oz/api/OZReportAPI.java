// Stand-in for the OZ report viewer SDK's entry point (the SDK cannot be had): it makes the plain
// stand-in viewer. It checks no licence.
package oz.api;

import android.view.ViewGroup;

public class OZReportAPI {
    public static OZReportViewer createViewer(ViewGroup parent, OZReportCommandListener listener, String title, String licenseKey) {
        return new OZReportViewer(parent, listener, title);
    }
}
