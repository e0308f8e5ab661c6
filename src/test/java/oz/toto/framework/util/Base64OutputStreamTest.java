/*
 * Tests for Base64OutputStream, which encodes or decodes what is written to it into a wrapped
 * stream, and for Base64Decoder. The code helper writes the data one byte at a time or in slices
 * of a chosen size, closes the stream, and returns what reached the sink. Results are compared
 * against java.util.Base64 for several flag sets and write sizes.
 */
package oz.toto.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64OutputStreamTest {
    /**
     * close only records the call, so the helper can see whether closing the Base64 stream reached
     * the wrapped stream.
     */
    static class Sink extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    private static byte[] code(byte[] data, int flags, boolean encode, int chunk) throws IOException {
        Sink sink = new Sink();
        Base64OutputStream out = new Base64OutputStream(sink, flags, encode);
        for (int i = 0; i < data.length; i += chunk) {
            if (chunk == 1) {
                out.write(data[i]);
            } else {
                out.write(data, i, Math.min(chunk, data.length - i));
            }
        }
        out.close();
        // Flag 0x10 keeps the wrapped stream open on close. Without that flag, close must reach
        // the sink.
        assertEquals((flags & 0x10) == 0, sink.closed);
        return sink.toByteArray();
    }

    @Test
    public void encodingAndDecodingGiveBackTheBytesWhateverTheWriteSizes() throws IOException {
        byte[] data = new byte[2000];
        new Random(7).nextBytes(data);
        for (int chunk : new int[] {1, 2, 5, 1500}) {
            byte[] encoded = code(data, 0, true, chunk);
            // With flags 0 the output is MIME style: lines of 76 characters ending in "\n",
            // including a final "\n" after the last line.
            assertEquals(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(data) + "\n",
                new String(encoded, StandardCharsets.US_ASCII));
            assertArrayEquals(data, code(encoded, 0x10, false, chunk));
        }
    }

    @Test
    public void flagsChooseWrapPaddingLineEndsAndAlphabet() throws IOException {
        byte[] data = new byte[100];
        new Random(3).nextBytes(data);
        // Flag 2 turns off line wrapping, 1 drops the padding, 8 switches to the URL alphabet, and
        // 4 ends lines with "\r\n". Writing in slices of 7 bytes puts the slice edges in the
        // middle of 3-byte groups.
        assertEquals(Base64.getEncoder().encodeToString(data), new String(code(data, 2, true, 7)));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(data), new String(code(data, 1 | 2 | 8, true, 7)));
        assertTrue(new String(code(data, 4, true, 7)).contains("\r\n"));
        byte[] urlSafe = Base64.getUrlEncoder().encode(data);
        assertArrayEquals(data, code(urlSafe, 8, false, 3));
    }

    @Test
    public void badInputFailsTheDecoding() {
        // Decoding fails on a character outside the alphabet, on a single character left over
        // (five characters leave one), and on padding that follows a lone character.
        assertThrows(Base64DecodingException.class, () -> code("ab$d".getBytes(), 0, false, 4));
        assertThrows(Base64DecodingException.class, () -> code("abcde".getBytes(), 0, false, 5));
        assertThrows(Base64DecodingException.class, () -> code("a===".getBytes(), 0, false, 4));
        // Here data after the padding makes process return false instead of throwing.
        assertFalse(new Base64Decoder(0, new byte[8]).process("QQ==QQ".getBytes(), 0, 6, true));
    }
}
