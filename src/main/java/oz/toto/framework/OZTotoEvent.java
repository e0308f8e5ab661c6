/*
 * Plain holder with public mutable fields; nothing here sets or checks them.
 */
package oz.toto.framework;

import org.json.JSONObject;

/**
 * An event the page sends to a Java listener added with OZTotoObject.addEventListener.
 */
public class OZTotoEvent {
    public String eventName;
    public JSONObject jsonObject;
}
