/*
 * Callback for asynchronous page answers. NavigatorActionCallback casts the object to JSONObject.
 */
package oz.toto.framework;

/**
 * Receives the page's answer to an asynchronous call.
 */
public interface IAsyncReturn {
    public void onReturn(Object object);
}
