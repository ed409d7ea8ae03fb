package unnamed;

/**
 * Work area for all data-structures and and methods used in zip compression
 * and decompression.
 */
public final class ZStream {

    /**
     * Buffer used to store pending input bytes.
     */
    public byte[] input;

    /**
     * Current index of where to read bytes from.
     */
    public int inputPos;

    /**
     * The number of remaining bytes to be read from the input buffer.
     */
    public int availIn;

    /**
     * Total number of input bytes read so far.
     */
    public long totalIn;

    /**
     * Buffer to use for pending output bytes.
     */
    public byte[] outBuffer;

    /**
     * Current index of where to write bytes to.
     */
    public int nextOutIndex;

    /**
     * The number of remaining bytes to be written to the output buffer.
     */
    public int availOut;

    /**
     * Total amount of bytes written so far.
     */
    public long totalOut;

    PendingOutput pending;

    InflateState state;

    /**
     * Running ADLER-32 checksum.
     */
    public long adler;

    /**
     * Inflates available input into the output buffer.
     *
     * @param flush the flush mode.
     * @return the status code, -2 if no inflate state is set.
     */
    public int inflate(int flush) {
        // Returns -2 when no inflate state is set.
        if (state == null)
            return -2;
        return InflateState.inflate(this, flush);
    }

    /**
     * Runs the pending output state on this stream.
     *
     * @param flush the flush mode.
     * @return the status code, -2 if no pending output state is set.
     */
    public int processPending(int flush) {
        if (pending == null)
            return -2;
        return pending.deflate(this, flush);
    }

    final void flushOutput() {
        // Copies as much pending output as fits. For example, 300 pending with 100 free copies 100
        // and leaves 200.
        int len = pending.pendingCount;
        if (len > availOut)
            len = availOut;
        if (len == 0)
            return;
        System.arraycopy(pending.pendingBuffer, pending.pendingOut, outBuffer, nextOutIndex, len);
        nextOutIndex += len;
        pending.pendingOut += len;
        totalOut += len;
        availOut -= len;
        pending.pendingCount -= len;
        // Once drained, the read position is reset so the next pending data starts at index 0.
        if (pending.pendingCount == 0)
            pending.pendingOut = 0;
    }

    /**
     * Update a running ADLER-32 checksum over a set of data.
     *
     * @param adler32 current value of the running ADLER-32 checksum over remaining data.
     * @param data new data to update checksum over.
     * @param offset offset in array to start at.
     * @param length length of data to update with.
     * @return the updated checksum.
     */
    static long updateAdler32(long adler32, byte[] data, int offset, int length) {
        // Null data returns 1, the initial Adler-32 value.
        if (data == null)
            return 1L;
        // s1 is the low 16 bits of the checksum and s2 the high 16 bits.
        long s1 = adler32 & 0xffff;
        long s2 = adler32 >> 16 & 0xffff;
        while (length > 0) {
            // 5552 is the longest run whose sums stay below 2^32 before reduction, so the modulo
            // runs once per block.
            int k = length < 5552 ? length : 5552;
            length -= k;
            // Unrolled to 16 bytes per pass; the remaining 0 to 15 bytes are handled below.
            while (k >= 16) {
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                s1 += data[offset++] & 0xff;
                s2 += s1;
                k -= 16;
            }
            if (k != 0)
                do {
                    s1 += data[offset++] & 0xff;
                    s2 += s1;
                } while (--k != 0);
            // 65521 is the largest prime below 65536.
            s1 %= 65521;
            s2 %= 65521;
        }
        // For example, the single byte 97 starting from 1 gives s1 = 98 and s2 = 98, so the result
        // is 0x00620062.
        return s2 << 16 | s1;
    }

}
