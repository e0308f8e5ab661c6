// Stand-in for the OZ report viewer SDK's command listener (the SDK cannot be had): the callbacks
// the viewer calls on the host, with empty defaults.
package oz.api;

public abstract class OZReportCommandListener {
    public void OZUserActionCommand(String actiontype, String attr) {}
    public void OZProgressCommand(String step, String state, String reportName) {}
    public void OZPrintCommand(String msg, String code, String reportName, String printerName, String printCopy,
                               String printedPage, String printRange, String userName, String driverName,
                               String printPagesRange) {}
    public void OZPostCommand(String cmd, String msg) {}
    public void OZMailCommand(String code) {}
    public void OZLinkCommand(String docIndex, String componentName, String userTag, String userValue, String mouseButton) {}
    public void OZExportCommand(String code, String path, String filename, String pageCount, String filePaths) {}
    public void OZExitCommand() {}
    public void OZErrorCommand(String code, String message, String detailMessage, String reportName) {}
    public void OZCommand(String code, String args) {}
    public void OZBankBookPrintCommand(String values) {}
    public String OZUserEvent(String docIndex, String name, String value) { return ""; }
    public boolean OZWillChangeIndex_Paging(int newIndex, int oldIndex) { return true; }
    public void OZReportChangeCommand(String docIndex) {}
    public void OZPageBindCommand(String docIndex, String pageCount) {}
    public void OZPageChangeCommand(String docIndex) {}
    public void OZTextBoxCommand(OZRTextBoxCmd txtBoxCmd, int length) {}
    public void OZEFormInputEventCommand(String docIndex, String formId, String eventName, String mainScreen) {}
    public void OZExportMemoryStreamCallBack(String value) {}
}
