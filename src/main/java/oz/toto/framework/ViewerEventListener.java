/*
 * Turns viewer report callbacks into named script events. Most overrides pack their arguments into
 * a JSONObject under lowercase keys and pass it to the viewer's dispatchEvent under the override's
 * own name, printing any exception rather than throwing it. OZUserEvent and
 * OZWillChangeIndex_Paging also return an answer: they clear the runtime's last event, dispatch,
 * then poll until a last event appears or 10 seconds pass, and read event.result from it.
 * OZTextBoxCommand dispatches nothing, and OZExportMemoryStreamCallBack hands hand-built JSON text
 * to the large-payload dispatch.
 */
package oz.toto.framework;

import org.json.JSONObject;

import oz.api.OZRTextBoxCmd;
import oz.api.OZReportCommandListener;
import oz.toto.framework.js.OZViewer;

/**
 * Forwards to the viewer given at construction. If that viewer is null, each dispatching method
 * throws inside its try, and the exception is printed instead of reaching the caller.
 */
public class ViewerEventListener extends OZReportCommandListener {
    OZViewer viewer;

    public ViewerEventListener(OZViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void OZUserActionCommand(String actiontype, String attr) {
        try {
            // org.json's put removes a key whose value is null instead of storing null, so a null
            // argument is simply absent from the event payload, here and in the other handlers.
            JSONObject args = new JSONObject();
            args.put("actiontype", actiontype);
            args.put("attr", attr);

            viewer.dispatchEvent("OZUserActionCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZProgressCommand(String step, String state, String reportName) {
        try {
            JSONObject args = new JSONObject();
            args.put("step", step);
            args.put("state", state);
            // Keys are lowercase, so script handlers read reportname, not reportName; the same
            // holds for every multiword key in this class.
            args.put("reportname", reportName);


            viewer.dispatchEvent("OZProgressCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZPrintCommand(String msg, String code, String reportName,
                               String printerName, String printCopy, String printedPage,
                               String printRange, String userName, String driverName,
                               String printPagesRange) {

        try {
            JSONObject args = new JSONObject();
            // All ten values pass through as strings, counts and ranges included, with no parsing
            // or checks here.
            args.put("msg", msg);
            args.put("code", code);
            args.put("reportname", reportName);
            args.put("printername", printerName);
            args.put("printcopy", printCopy);
            args.put("printedpage", printedPage);
            args.put("printrange", printRange);
            args.put("username", userName);
            args.put("drivername", driverName);
            args.put("printpagesrange", printPagesRange);

            viewer.dispatchEvent("OZPrintCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZPostCommand(String cmd, String msg) {
        try {
            JSONObject args = new JSONObject();
            args.put("cmd", cmd);
            args.put("msg", msg);

            viewer.dispatchEvent("OZPostCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZMailCommand(String code) {
        try {
            JSONObject args = new JSONObject();
            args.put("code", code);

            viewer.dispatchEvent("OZMailCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZLinkCommand(String docIndex, String componentName,
                              String userTag, String userValue, String mouseButton) {

        try {
            JSONObject args = new JSONObject();
            args.put("docindex", docIndex);

            args.put("componentname", componentName);
            args.put("usertag", userTag);
            args.put("uservalue", userValue);
            args.put("mousebutton", mouseButton);

            viewer.dispatchEvent("OZLinkCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZExportCommand(String code, String path, String filename, String pageCount, String filePaths) {
        try {
            JSONObject args = new JSONObject();
            args.put("code", code);
            args.put("path", path);
            args.put("filename", filename);

            // Page count and file paths arrive as strings and are forwarded as they came.
            args.put("pagecount", pageCount);
            args.put("filepaths", filePaths);

            viewer.dispatchEvent("OZExportCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZExitCommand() {
        try {
            // Exit has no arguments, so dispatchEvent gets a null payload.
            viewer.dispatchEvent("OZExitCommand", null);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZErrorCommand(String code, String message, String detailMessage, String reportName) {
        try {
            JSONObject args = new JSONObject();
            args.put("code", code);
            args.put("message", message);

            args.put("detailmessage", detailMessage);
            args.put("reportname", reportName);

            viewer.dispatchEvent("OZErrorCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZCommand(String code, String args) {
        try {
            JSONObject jargs = new JSONObject();
            jargs.put("code", code);
            // The args string is stored as a plain string value, not parsed, so JSON text given
            // here reaches handlers still quoted.
            jargs.put("args", args);

            viewer.dispatchEvent("OZCommand", jargs);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZBankBookPrintCommand(String values) {
        try {
            JSONObject args = new JSONObject();
            args.put("datas", values);

            viewer.dispatchEvent("OZBankBookPrintCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String OZUserEvent(String docIndex, String name, String value) {
        try {
            JSONObject args = new JSONObject();
            // Arguments go under generic keys: param1 is the document index, param2 the name and
            // param3 the value.
            args.put("param1", docIndex);
            args.put("param2", name);
            args.put("param3", value);

            // Clearing first means the wait below ends only when something sets a new last event
            // after this dispatch, not on one left over from an earlier call.
            viewer.__runtime__().setLastEvent(null);
            viewer.dispatchEvent("OZUserEvent", args);

            //wait until event handled or timeout
            final long startTime = System.currentTimeMillis();
            // Blocks the calling thread, checking about every 10 ms for at most the 10000 ms from
            // getTimeoutMillis, which is roughly 1000 checks before giving up.
            while (viewer.__runtime__().getLastEvent() == null && ((System.currentTimeMillis() - startTime) <= getTimeoutMillis())) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop keeps polling, so the wait is not cut
                    // short.
                    e.printStackTrace();
                }
            }

            // On timeout the empty string is returned. Given a last event of
            // {"event":{"result":"ok"}}, the answer is ok; if "event" or "result" is missing, the
            // getter throws and the catch below also yields an empty string.
            String result = "";
            JSONObject eventResult = viewer.__runtime__().getLastEvent();
            if (eventResult != null) {
                eventResult = eventResult.getJSONObject("event");
                if (eventResult != null) {
                    result = eventResult.getString("result");
                }
            }
            return result;
        } catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean OZWillChangeIndex_Paging(int newIndex, int oldIndex) {
        try {
            JSONObject args = new JSONObject();
            args.put("newindex", newIndex);
            args.put("oldindex", oldIndex);

            viewer.__runtime__().setLastEvent(null);
            viewer.dispatchEvent("OZWillChangeIndex_Paging", args);

            //wait until event handled or timeout
            final long startTime = System.currentTimeMillis();
            // Same wait as in OZUserEvent: up to 10000 ms in 10 ms steps, ending early once a new
            // last event is set.
            while (viewer.__runtime__().getLastEvent() == null && ((System.currentTimeMillis() - startTime) <= getTimeoutMillis())) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Defaults to true, so a timeout answers true; {"event":{"result":false}} returns
            // false, and a missing key throws into the catch, which also returns true.
            boolean result = true;
            JSONObject eventResult = viewer.__runtime__().getLastEvent();
            if (eventResult != null) {
                eventResult = eventResult.getJSONObject("event");
                if (eventResult != null) {
                    result = eventResult.getBoolean("result");
                }
            }
            return result;
        } catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void OZReportChangeCommand(String docIndex) {
        try {
            JSONObject args = new JSONObject();
            args.put("docindex", docIndex);

            viewer.dispatchEvent("OZReportChangeCommand", args);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZPageBindCommand(String docIndex, String pageCount) {
        try {
            JSONObject args = new JSONObject();
            args.put("docindex", docIndex);
            args.put("pagecount", pageCount);

            viewer.dispatchEvent("OZPageBindCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZPageChangeCommand(String docIndex) {
        try {
            JSONObject args = new JSONObject();
            args.put("docindex", docIndex);

            viewer.dispatchEvent("OZPageChangeCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZTextBoxCommand(OZRTextBoxCmd txtBoxCmd, int length) {
    }

    @Override
    public void OZEFormInputEventCommand(String docIndex, String formId, String eventName, String mainScreen) {
        try {
            JSONObject args = new JSONObject();
            args.put("docindex", docIndex);
            args.put("formid", formId);
            args.put("eventname", eventName);
            args.put("mainscreen", mainScreen);

            viewer.dispatchEvent("OZEFormInputEventCommand", args);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void OZExportMemoryStreamCallBack(String value) {
        try {
            // The JSON is built by hand around a quoted string, so quotes, '/', backslashes and
            // control characters are escaped. For example, a"b/c becomes "a\"b\/c". A null
            // value throws here and nothing is dispatched.
            value = JSONObject.quote(value.toString());
            String json = "{\"outputdata\":" + value + "}";
            // The prebuilt JSON text goes to the big-size dispatch as a string, with null as the
            // third argument.
            viewer.dispatchEventBigSizeJson("OZExportMemoryStreamCallBack", json, null);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fixed 10-second limit used by both waiting callbacks; raising it lengthens how long their
     * caller can be held.
     */
    private long getTimeoutMillis() {
        return 10000L;
    }
}
