/*
 * Encrypts a byte stream in 16-byte blocks with a CbcCipher made for encryption from the given
 * key, writing each finished block to the wrapped stream. Bytes gather in buffer, and
 * encryptBuffer runs each time it fills; before the first data block it writes one extra block,
 * filled by IvGenerator and passed through the cipher. loadData pads and writes the last block,
 * flushes, and passes loadData on to a Loadable target; close only closes the target, so buffered
 * bytes reach it only through loadData.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class EncryptingOutputStream extends OutputStream implements Loadable {

    private OutputStream out;
    private CbcCipher cipher;
    private byte[] buffer = new byte[16];
    private int bufferCount = 0;
    private boolean firstBlock = true;

    public EncryptingOutputStream(byte[] key, OutputStream out) {
        this.out = out;
        this.cipher = new CbcCipher(true, key);
    }

    public final void write(int i) throws IOException {
        buffer[bufferCount++] = (byte) (i & 0xff);
        if (bufferCount == 16) {
            encryptBuffer();
        }
    }

    public final void write(byte[] buff, int start, int len) throws IOException {
        int toCopy;
        while (len > 0) {
            // Copies no more than the room left in the block; e.g. 20 bytes with 10 already
            // buffered copy 6, encrypt, then buffer the other 14.
            toCopy = Math.min(len, 16 - bufferCount);
            System.arraycopy(buff, start, buffer, bufferCount, toCopy);
            bufferCount += toCopy;
            start += toCopy;
            len -= toCopy;
            if (bufferCount == 16) {
                encryptBuffer();
            }
        }
    }

    public final void close() throws IOException {
        out.close();
    }

    public final void loadData() throws IOException {
        /* Pad and write remaining data in buffer */
        int padLen = 16 - bufferCount;
        // Each pad byte holds the pad length, so 5 leftover bytes get 11 bytes of value 11, and an
        // empty buffer still gets a full block of 16s.
        while (bufferCount < 16) {
            buffer[bufferCount++] = (byte) padLen;
        }
        encryptBuffer();
        out.flush();
        if (out instanceof Loadable) {
            ((Loadable) out).loadData();
        }
    }

    private void encryptBuffer() throws IOException {
        if (firstBlock) {
            firstBlock = false;
            byte[] iv = new byte[16];
            IvGenerator.fill(iv, 0); /* Initialization vector */
            cipher.processBlock(iv, 0, iv, 0);
            out.write(iv);
        }
        cipher.processBlock(buffer, 0, buffer, 0);
        out.write(buffer);
        bufferCount = 0;
    }
}
