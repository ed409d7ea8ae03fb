/*
 * Collects input into 4-byte blocks for the subclass's processBlock and counts the bytes as they
 * pass. finish pads with one 0x80 byte and then zeros up to a block boundary, passes the bit count
 * to processLength and calls finishBlock. reset empties the buffer so a new message can start.
 */
package unnamed;

public abstract class BlockDigest {
	private byte[] buffer;
	private int bufferOffset;
	private long byteCount;

	protected BlockDigest() {
		bufferOffset = 0;
		buffer = new byte[4];
	}

	private void updateByte(byte b) {
		buffer[bufferOffset++] = b;
		if (bufferOffset == buffer.length) {
			processBlock(buffer, 0);
			bufferOffset = 0;
		}
		byteCount++;
	}

	public final void update(byte[] input, int offset, int length) {
		while ((bufferOffset != 0) && (length > 0)) {
			updateByte(input[offset]);
			offset++;
			length--;
		}

		// The test is strictly greater, so the last full block goes through updateByte. With 8
		// bytes and an empty buffer, one block is processed directly and the last 4 fill the
		// buffer, which updateByte then processes.
		while (length > buffer.length) {
			processBlock(input, offset);
			offset += buffer.length;
			length -= buffer.length;
			byteCount += buffer.length;
		}

		while (length > 0) {
			updateByte(input[offset]);
			offset++;
			length--;
		}
	}

	public final void finish() {
		// The bit count is taken before padding, because updateByte keeps counting the pad bytes.
		long bitCount = byteCount << 3;
		updateByte((byte) -128);
		while (bufferOffset != 0) {
			updateByte((byte) 0);
		}
		processLength(bitCount);
		finishBlock();
	}

	public void reset() {
		byteCount = 0L;
		bufferOffset = 0;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}

	}

	protected abstract void processBlock(byte[] bs, int i);

	protected abstract void processLength(long l);

	protected abstract void finishBlock();

	public abstract int getDigestLength();

	public abstract int writeDigest(byte[] bs, int i);
}
