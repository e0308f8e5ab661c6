/*
 * Answers script questions about the running app and viewer: whether the current page's manifest
 * was loaded online, the version strings, app info JSON, the package name, a per-URL cache folder
 * and network reachability. Both manifest lookups key the shared manifest map by the current URL,
 * so they find something only after a manifest has been stored under that URL.
 */
package oz.toto.framework.js;

import org.json.JSONObject;

import oz.toto.framework.Manifest;
import oz.toto.framework.OZTotoObject;
import oz.toto.framework.ViewerEnvironment;
import oz.toto.framework.util.WebResourceUtil;

public class OZTotoEnvironment extends OZTotoObject {

    public boolean isOnline() {
        Manifest man = ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl());
        // A missing manifest counts as offline, and only source type 1 counts as online.
        if(man != null && man.sourceType == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    public String getEngineVersion() {
        return Version.EngineVersion;
    }

    public String getScriptVersion() {
        return Version.ScriptVersion;
    }

    public String getAppVersion() {
        return Version.AppVersion;
    }

    /**
     * @return JSONObject app info, or null
     */
    public JSONObject getAppInfo() {
        Manifest man = ViewerEnvironment.sharedValues.get(ViewerEnvironment.getCurrentUrl());
        // Returns the manifest's own JSON object, so script gets the same object the manifest
        // holds.
        if(man != null) {
            return man.json;
        }
        else {
            return null;
        }
    }

    public String getPackageName() {
        return WebResourceUtil.getPackageName2();
    }

    /**
     * @return String
     */
    public String getArchivePath() {
        String name = ViewerEnvironment.getCurrentUrl()
                                    .replace("http://", "")
                                    .replace("https://", "")
                                    .replace(":", "")
                                    .replace("%", "")
                                    .replace(".", "")
                                    .replace("/", "_oz_");
        return "" + WebResourceUtil.dataDir + "/toto/" + name + "/cache/";
    }



    public boolean isNetworkAlive() {
        return WebResourceUtil.isNetworkAvailable(ViewerEnvironment.currentActivity);
    }
}
