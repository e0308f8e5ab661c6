package oz.toto.framework.util;

import java.io.IOException;

/**
 * Exception thrown when base-64 data can't be processed.
 */
public class Base64DecodingException extends IOException {
	/**
	 * Thrown by Base64OutputStream when the coder rejects its input.
	 */
	public Base64DecodingException(String s) {
		super(s);
	}
}
