/*
 * Decodes Base64 incrementally. value collects 6 bits per character and count records how many
 * characters of the current 4-character group have arrived. Both are kept across process calls, so
 * a group may span calls. A full group writes 3 bytes; padding or finish flushes a partial group
 * of 2 or 3 characters as 1 or 2 bytes. After the first padding, ended stays set, so later padding
 * is skipped and any later digit is rejected.
 */
package oz.toto.framework.util;

import android.util.Base64;

/**
 * Base64 decoder for Base64OutputStream. The URL-safe alphabet is read when flag URL_SAFE is set,
 * the standard one otherwise; white space is skipped. process returns false on any other
 * character, on data after padding, or on a dangling character at the end.
 */
class Base64Decoder extends Base64Coder {
	private final boolean urlSafe;
	private int value = 0;
	private int count = 0;
	private boolean ended = false;

	Base64Decoder(int flags, byte[] output) {
		this.output = output;
		this.urlSafe = (flags & Base64.URL_SAFE) != 0;
	}

	@Override
	public int getOutputSize(int length) {
		// The extra 3 bytes cover a partial group. For example, 8 new characters with count 2 give
		// (8+2)*3/4+3 = 10.
		return (length + count) * 3 / 4 + 3;
	}

	@Override
	public boolean process(byte[] input, int offset, int len, boolean finish) {
		int op = 0;
		for (int p = offset; p < offset + len; p++) {
			int c = input[p] & 0xff;
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f') continue;
			if (c == '=') {
				if (ended) continue;
				// Padding after 0 or 1 characters of a group is rejected.
				if (count < 2) return false;
				op = flushPartial(op);
				ended = true;
				continue;
			}
			int d = digit(c);
			if (d < 0 || ended) return false;
			value = (value << 6) | d;
			if (++count == 4) {
				output[op++] = (byte) (value >> 16);
				output[op++] = (byte) (value >> 8);
				output[op++] = (byte) value;
				value = 0;
				count = 0;
			}
		}
		if (finish) {
			// A single leftover character holds only 6 bits, less than one byte.
			if (count == 1) return false;
			op = flushPartial(op);
		}
		outputLength = op;
		return true;
	}

	private int flushPartial(int op) {
		// Two characters hold 12 bits, of which 8 are data, so value>>4 is the byte. Three
		// characters hold 18 bits, of which 16 are data, read with >>10 and >>2, and the byte cast
		// keeps the low 8 bits. Example: digits 16 and 16 give value 16<<6|16 = 1040, and 1040>>4
		// = 65.
		if (count == 2) {
			output[op++] = (byte) (value >> 4);
		} else if (count == 3) {
			output[op++] = (byte) (value >> 10);
			output[op++] = (byte) (value >> 2);
		}
		count = 0;
		value = 0;
		return op;
	}

	private int digit(int c) {
		if (c >= 'A' && c <= 'Z') return c - 'A';
		if (c >= 'a' && c <= 'z') return c - 'a' + 26;
		if (c >= '0' && c <= '9') return c - '0' + 52;
		if (c == (urlSafe ? '-' : '+')) return 62;
		if (c == (urlSafe ? '_' : '/')) return 63;
		return -1;
	}
}
