/*
 * Holds the engine, script and app version strings as mutable statics and joins them into one
 * labelled line.
 */
package oz.toto.framework.js;

public class Version {
	
	public static String EngineVersion = "1.4.0.3";
	
	public static String ScriptVersion = "1.4.0.3";
	public static String AppVersion = "";
	
	public static String getVersionStr() {
		return "OZToto EngineVersion=" + EngineVersion + ", ScriptVersion=" + ScriptVersion + ", AppVersion=" + AppVersion;
	}
}
