/*
 * Async return handler that takes a string result and prints it with the event name and handler
 * id, only when the web view's debug mode is on.
 */
package oz.toto.framework;

class EventListenerCallback implements IAsyncReturn {
    final OZTotoObject owner;
    private final String eventName;
    private final int handlerId;

    EventListenerCallback(OZTotoObject owner, String eventName, int handlerId) {
        this.owner = owner;
        this.eventName = eventName;
        this.handlerId = handlerId;
    }

    public void logResult(String result) {
        if (OZTotoWebView.getDebugMode()) {
            System.out.println("Completed addEventListener," + result
                + ", eventName=[" + this.eventName + "]"
                + ", handlerId=" + this.handlerId);
        }
    }

    @Override
    public void onReturn(Object object) {
        // The result must be a String or null; any other type throws ClassCastException before
        // anything is logged.
        this.logResult((String) object);
    }
}
