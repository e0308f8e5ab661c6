// Stand-in for the OZ report viewer SDK's viewer (the SDK and its renderer cannot be had). It puts
// a plain view showing its title into the ViewGroup it is given, keeps what it is given (title,
// report parameters, globals, chart style) and answers from that, and logs every call. It renders
// no report and checks no licence.
package oz.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oz.util.IHttpClient;

public class OZReportViewer {
    private final ViewGroup parent;
    private final TextView view;
    final OZReportCommandListener listener;
    private String title;
    private String helpUrl;
    private String chartStyle;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> globals = new HashMap<String, String>();

    OZReportViewer(ViewGroup parent, OZReportCommandListener listener, String title) {
        log("createViewer", title);
        this.parent = parent;
        this.listener = listener;
        this.title = title;
        this.view = new TextView(parent.getContext());
        this.view.setText(title);
        parent.addView(this.view);
    }

    private static void log(String call, Object... args) {
        StringBuilder sb = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        Log.i("OZReportViewer", sb.append(')').toString());
    }

    /** Reads "key=value" lines as the report's parameters; "connection.reportname" becomes the title. */
    public void CreateReportEx(String param, String lineSeparator) {
        log("CreateReportEx", param, lineSeparator);
        params.clear();
        for (String line : param.split(java.util.regex.Pattern.quote(lineSeparator))) {
            int eq = line.indexOf('=');
            if (eq > 0) params.put(line.substring(0, eq).trim(), line.substring(eq + 1));
        }
        if (params.containsKey("connection.reportname")) setTitle(params.get("connection.reportname"));
    }

    public void NewReport(String title, String fonts) {
        log("NewReport", title, fonts);
        params.clear();
        setTitle(title);
    }

    private void setTitle(String title) {
        this.title = title;
        view.setText(title);
    }

    public void ReBind(Integer sessionId, String src, String ext) {
        log("ReBind", sessionId, src, ext);
    }

    public void ReBind(Integer sessionId, String src, String ext, String id) {
        log("ReBind", sessionId, src, ext, id);
    }

    public void ReBind(Integer sessionId, String src, String ext, String id, boolean showMsg) {
        log("ReBind", sessionId, src, ext, id, showMsg);
    }

    /** The value of the named report parameter, or "" when it was not given. */
    public String GetInformation(String name) {
        log("GetInformation", name);
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public void Script(String command) {
        log("Script", command);
    }

    /** 1 when a report parameter of the command's name was given, 0 otherwise. */
    public int ScriptEx(String command, String type, String value) {
        log("ScriptEx", command, type, value);
        return params.containsKey(command) ? 1 : 0;
    }

    public void setHelpURL(String url) {
        log("setHelpURL", url);
        this.helpUrl = url;
    }

    public void dispose() {
        log("dispose");
        parent.removeView(view);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult", activity, requestCode, resultCode, data);
    }

    public boolean Document_SetChartStyle(String style) {
        log("Document_SetChartStyle", style);
        this.chartStyle = style;
        return style != null && !style.isEmpty();
    }

    /** Asks the URL through the host's IHttpClient, as the viewer does. */
    public boolean Document_PingOZServer(String url) {
        log("Document_PingOZServer", url);
        try {
            IHttpClient client = (IHttpClient) Class.forName(System.getProperty("USER_HTTP_CLIENT")).newInstance();
            try {
                return client.DoGet(url);
            } finally {
                client.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean Document_PingOZServer(String url, int timeout) {
        log("Document_PingOZServer", url, timeout);
        return Document_PingOZServer(url);
    }

    public String Document_GetGlobal(String id) {
        return Document_GetGlobal(id, 0);
    }

    public String Document_GetGlobal(String id, int scope) {
        log("Document_GetGlobal", id, scope);
        return globals.get(scope + ":" + id);
    }

    public boolean Document_SetGlobal(String id, String value) {
        return Document_SetGlobal(id, value, 0);
    }

    public boolean Document_SetGlobal(String id, String value, int scope) {
        log("Document_SetGlobal", id, value, scope);
        globals.put(scope + ":" + id, value);
        return true;
    }

    public String Document_GetTitle() {
        log("Document_GetTitle");
        return title;
    }

    public float Document_GetPaperWidth() {
        log("Document_GetPaperWidth");
        return number(params.get("paper.width"));
    }

    public float Document_GetPaperHeight() {
        log("Document_GetPaperHeight");
        return number(params.get("paper.height"));
    }

    private static float number(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0f;
        }
    }

    /** Hands the event to the listener as an OZCommand and answers with what it was given. */
    public String Document_TriggerExternalEvent(String... args) {
        log("Document_TriggerExternalEvent", (Object[]) args);
        String joined = String.join(",", args);
        listener.OZCommand("ExternalEvent", joined);
        return joined;
    }

    public String Document_TriggerExternalEventByDocIndex(int docIndex, String... args) {
        log("Document_TriggerExternalEventByDocIndex", docIndex, String.join(",", args));
        String joined = docIndex + (args.length > 0 ? "," + String.join(",", args) : "");
        listener.OZCommand("ExternalEvent", joined);
        return joined;
    }
}
