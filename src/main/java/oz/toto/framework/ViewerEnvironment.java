/*
 * Process-wide static state for the viewer: shared maps, the initial and current URL, the current
 * activity and screen metrics. updateDisplayMetrics copies density, width, height and scaled
 * density from an activity's default display. Until it runs, these fields keep their initial
 * values of 100 by 100 pixels, default density and a scale of 1. showOnUiThread posts an
 * ErrorDialog with a message to run on an activity's UI thread.
 */
package oz.toto.framework;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;

public class ViewerEnvironment {
    public static HashMap sharedObjects = new HashMap();
    public static HashMap<String, Manifest> sharedValues = new HashMap<String, Manifest>();
    static String initialUrl = null;
    static String currentUrl = null;
    public static Activity currentActivity = null;
    protected static int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
    public static float scaledDensity = 1.0f;
    protected static int screenWidth = 100;
    protected static int screenHeight = 100;

    public static String getCurrentUrl() {
        return currentUrl;
    }

    public static void showOnUiThread(final Activity activity, String message) {
        // A null activity shows no dialog and raises no error.
        if (activity != null) {
            activity.runOnUiThread(new ErrorDialog(activity, message));
        }
    }

    /**
     * The activity must not be null, or the system service lookup throws before any field changes.
     */
    static void updateDisplayMetrics(Activity activity) {
        Display display =
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        densityDpi = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        scaledDensity = displayMetrics.scaledDensity;
    }
}
