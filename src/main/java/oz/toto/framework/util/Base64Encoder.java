/*
 * Encodes Base64 incrementally. Up to 2 leftover input bytes are kept in tail between calls, so a
 * call emits only whole 4-character groups until finish. groupsInLine counts the groups on the
 * current line; 19 groups of 4 characters make the 76-character line, and putLineEnd closes it.
 */
package oz.toto.framework.util;

import android.util.Base64;

/**
 * Base64 encoder for Base64OutputStream. Flags, those of android.util.Base64: NO_PADDING, NO_WRAP,
 * CRLF line ends, URL_SAFE alphabet. Lines are wrapped after 76 characters. A partial group of 1
 * or 2 bytes is kept between process calls and completed when finish is set.
 */
class Base64Encoder extends Base64Coder {
	private static final byte[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private static final byte[] URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();
	private static final int LINE_GROUPS = 19;

	private final byte[] alphabet;
	private final boolean padding;
	private final boolean wrap;
	private final boolean crlf;
	private final byte[] tail = new byte[2];
	private int tailLength = 0;
	private int groupsInLine = 0;

	Base64Encoder(int flags, byte[] output) {
		this.output = output;
		this.padding = (flags & Base64.NO_PADDING) == 0;
		this.wrap = (flags & Base64.NO_WRAP) == 0;
		this.crlf = (flags & Base64.CRLF) != 0;
		this.alphabet = (flags & Base64.URL_SAFE) != 0 ? URL_SAFE : STANDARD;
	}

	@Override
	public int getOutputSize(int length) {
		// Example: 5 new bytes with 1 in tail give 6/3+1 = 3 groups. That is 12 characters plus
		// (3/19+1)*2 = 2 for line ends, so 14. The extra group and line end leave room for a final
		// partial group and the closing newline, even when CRLF needs 2 bytes.
		int groups = (length + tailLength) / 3 + 1;
		return groups * 4 + (wrap ? (groups / LINE_GROUPS + 1) * 2 : 0);
	}

	@Override
	public boolean process(byte[] input, int offset, int len, boolean finish) {
		int op = 0;
		int end = offset + len;
		int p = offset;
		while (tailLength + (end - p) >= 3) {
			int v = 0;
			for (int i = 0; i < 3; i++) {
				// Bytes carried in tail come first, so a group can combine 2 carried bytes with 1
				// new one.
				v = (v << 8) | ((i < tailLength ? tail[i] : input[p++]) & 0xff);
			}
			tailLength = 0;
			op = putGroup(v, 4, op);
		}
		while (p < end) {
			tail[tailLength++] = input[p++];
		}
		if (finish) {
			if (tailLength > 0) {
				// The partial bytes go in the high bits where putGroup's shifts of 18 and 12 read
				// them. 1 byte gives 2 characters, 2 bytes give 3, and with padding the rest of
				// the group becomes "=".
				int v = (tail[0] & 0xff) << 16;
				if (tailLength == 2) v |= (tail[1] & 0xff) << 8;
				op = putGroup(v, tailLength + 1, op);
				tailLength = 0;
			}
			// A line end is added only when the current line has groups, so output that ends
			// exactly at 19 groups gets no blank line.
			if (wrap && groupsInLine > 0) {
				op = putLineEnd(op);
			}
		}
		outputLength = op;
		return true;
	}

	private int putGroup(int v, int chars, int op) {
		for (int i = 0; i < 4; i++) {
			if (i < chars) {
				// 18-6*i picks 6-bit digit i, from the high end, out of the 24-bit value.
				output[op++] = alphabet[(v >> (18 - 6 * i)) & 0x3f];
			} else if (padding) {
				output[op++] = '=';
			}
		}
		if (wrap && ++groupsInLine == LINE_GROUPS) {
			op = putLineEnd(op);
		}
		return op;
	}

	private int putLineEnd(int op) {
		if (crlf) output[op++] = '\r';
		output[op++] = '\n';
		groupsInLine = 0;
		return op;
	}
}
