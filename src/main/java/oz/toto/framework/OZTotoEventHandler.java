/*
 * Has a single method, so listeners can be lambdas, as BridgeTest uses.
 */
package oz.toto.framework;

public interface OZTotoEventHandler {
    public void onEvent(OZTotoEvent event);
}
