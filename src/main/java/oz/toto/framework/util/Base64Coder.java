package oz.toto.framework.util;

abstract class Base64Coder {
	/**
	 * Encode/decode another block of input data into this.output, setting
	 * this.outputLength to the number of bytes produced.
	 *
	 * @return false if the input can't be processed.
	 */
	public abstract boolean process(byte[] input, int offset, int len, boolean finish);

	/**
	 * @return the maximum number of bytes a call to process() could produce
	 *             given the specified input length.
	 */
	public abstract int getOutputSize(int length);

	/**
	 * Set and resized by the caller before each process() call. Only the first outputLength bytes
	 * are valid.
	 */
	public byte[] output;
	public int outputLength;
}
