package oz.toto.framework.util;

import android.util.Base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that performs base64 encoding or decoding on the data
 * written to the stream, writing the encoded/decoded data to a wrapped
 * stream.
 */
public class Base64OutputStream extends FilterOutputStream {
	private final Base64Coder coder;
	private final int flags;

	/**
	 * Collects single-byte writes. It is allocated on the first such write.
	 */
	private byte[] buffer = null;
	private int bufferLength = 0;

	public Base64OutputStream(OutputStream out, int flags) {
		this(out, flags, true);
	}

	public Base64OutputStream(OutputStream out, int flags, boolean encode) {
		super(out);
		this.flags = flags;
		if ( encode ) {
			this.coder = new Base64Encoder(flags, null);
		} else {
			this.coder = new Base64Decoder(flags, null);
		}
	}

	/**
	 * Writes the specified byte to this output stream. Single bytes are
	 * buffered.
	 */
	@Override
	public void write(int oneByte) throws IOException {
		// Buffer input into buffer[], then process it once the buffer is full
		if ( this.buffer == null )
			this.buffer = new byte[1024];

		// A full buffer is coded before the next byte is stored. So up to 1024 bytes can wait
		// until a bulk write or close.
		if ( this.bufferLength >= this.buffer.length ) {
			processBytes(this.buffer, 0, this.bufferLength, false);
			this.bufferLength = 0;
		}

		this.buffer[this.bufferLength++] = (byte)oneByte;
	}

	/**
	 * Flush any bytes remaining in the buffer.
	 */
	private void flushBuffer() throws IOException {
		if ( this.bufferLength > 0 ) {
			processBytes(this.buffer, 0, this.bufferLength, false);
			this.bufferLength = 0;
		}
	}

	/**
	 * Writes <code>len</code> bytes from the specified <code>buffer</code>
	 * array starting at <code>offset</code> to this output stream.
	 */
	@Override
	public void write(byte[] b, int offset, int len) throws IOException {
		if ( len <= 0 ) return;
		// Pending single bytes go first so the output keeps the order of the writes.
		flushBuffer();

		processBytes(b, offset, len, false);
	}

	/**
	 * Finishes the coding, then closes the wrapped stream, or only flushes
	 * it when flag NO_CLOSE is set.
	 */
	@Override
	public void close() throws IOException {
		IOException thrown = null;
		try {
			flushBuffer();
			// This final call with no input lets the coder complete its output for any leftover
			// data.
			processBytes(EMPTY, 0, 0, true);		
		} catch (IOException e) {
			thrown = e;
		}

		// The wrapped stream is still closed or flushed after a coding failure. The first
		// exception raised is the one rethrown.
		try {
			if ( (this.flags & Base64.NO_CLOSE) == 0 )
				out.close();
			else
				out.flush();
		} catch (IOException e) {
			if ( thrown == null ) thrown = e;
		}

		if ( thrown != null ) {
			throw thrown;
		}
	}

	private void processBytes(byte[] b, int offset, int len, boolean finish) throws IOException {
		// The output buffer is grown to the coder's worst case for this length, and reused when it
		// is already large enough.
		this.coder.output = ensureCapacity(this.coder.output, this.coder.getOutputSize(len));

		if ( !this.coder.process(b, offset, len, finish) ) {
			throw new Base64DecodingException("bad base-64");
		}
		this.out.write(this.coder.output, 0, this.coder.outputLength);
	}

	private byte[] ensureCapacity(byte[] buf, int len) {
		if ( buf == null || buf.length < len ) {
			return new byte[len];
		} else {
			return buf;
		}
	}

	private static byte[] EMPTY = new byte[0];
}
