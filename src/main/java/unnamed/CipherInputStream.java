package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what EncryptingOutputStream wrote: the encrypted random first block is decrypted and
 * dropped, the data blocks are decrypted, and the padding of the last block (N bytes of value N,
 * 1 to 16) is checked and removed. A stream that ends inside a block or has no data block, and a
 * last block whose padding is not valid (a wrong key, or a stream cut at a block boundary), make
 * read throw an IOException.
 */
public final class CipherInputStream extends InputStream implements Loadable {

    private InputStream in;
    private CbcCipher cipher;
    // decrypted block being read, and the next encrypted one read ahead to spot the last block
    private byte[] block = new byte[16];
    private byte[] next = new byte[16];
    private int position = 16;
    private int limit = 16;
    private boolean started = false;
    private boolean nextRead = false;
    private boolean ended = false;

    public CipherInputStream(byte[] key, InputStream in) {
        this.in = in;
        this.cipher = new CbcCipher(false, key);
    }

    public int read() throws IOException {
        if (position == limit && !fill()) {
            return -1;
        }
        return block[position++] & 0xFF;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int count = 0;
        while (count < length) {
            if (position == limit && !fill()) {
                break;
            }
            int n = Math.min(length - count, limit - position);
            System.arraycopy(block, position, buffer, offset + count, n);
            position += n;
            count += n;
        }
        return count == 0 ? -1 : count;
    }

    public int available() throws IOException {
        return limit - position;
    }

    /**
     * Lets the wrapped stream load its data, then closes it.
     */
    public void loadData() throws IOException {
        if (in instanceof Loadable) {
            ((Loadable) in).loadData();
        }
        in.close();
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * Decrypts the next data block into block; false at the end of the data.
     */
    private boolean fill() throws IOException {
        if (ended) {
            return false;
        }
        if (!started) {
            started = true;
            // the first block only seeds the chaining
            if (!readBlock(next)) {
                throw new IOException("encrypted stream is empty");
            }
            cipher.processBlock(next, 0, next, 0);
            if (!readBlock(next)) {
                throw new IOException("encrypted stream has no data block");
            }
            nextRead = true;
        }
        if (!nextRead) {
            ended = true;
            return false;
        }
        cipher.processBlock(next, 0, block, 0);
        position = 0;
        limit = 16;
        nextRead = readBlock(next);
        if (!nextRead) {
            int padding = block[15] & 0xFF;
            if (padding < 1 || padding > 16) {
                throw new IOException("bad padding");
            }
            for (int i = 16 - padding; i < 15; i++) {
                if ((block[i] & 0xFF) != padding) {
                    throw new IOException("bad padding");
                }
            }
            limit = 16 - padding;
            if (limit == 0) {
                ended = true;
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a whole block; false when the stream ends before its first byte.
     */
    private boolean readBlock(byte[] target) throws IOException {
        int count = 0;
        while (count < 16) {
            int n = in.read(target, count, 16 - count);
            if (n < 0) {
                if (count == 0) {
                    return false;
                }
                throw new IOException("encrypted stream cut inside a block");
            }
            count += n;
        }
        return true;
    }
}
