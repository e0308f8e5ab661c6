/*
 * A class with only a private constructor, so no instance can be created.
 */
package oz.toto.framework.util;

public class UtilityHolder {
	private UtilityHolder() { }
}
