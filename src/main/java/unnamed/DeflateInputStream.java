package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that inflates zlib-compressed data read from another stream.
 */
public final class DeflateInputStream extends InputStream implements Loadable {

    /**
     * Instance used to perform actual decompression logic.
     */
    private ZStream state = new ZStream();

    private int bufferSize = 512;

    private int available = 0;

    private byte[] buffer = new byte[bufferSize];

    /**
     * Byte buffer used for single byte read operations.
     */
    private byte[] singleByte = new byte[1];

    private boolean finished;

    /**
     * Input stream used as the source for decompressing.
     */
    private InputStream source = null;

    /**
     * Flag indicating end of input to decompress.
     */
    private boolean inputEnded = false;

    public DeflateInputStream(InputStream source) {
        this(source, false);
    }

    /**
     * Creates a new {@code DeflateInputStream} reading compressed data from the given stream.
     *
     * @param source the input stream to wrap.
     * @param nowrap whether the input lacks the zlib header and trailer.
     */
    private DeflateInputStream(InputStream source, boolean nowrap) {
        this.source = source;
        state.state = new InflateState();
        // Window bits 15; a negative value means raw deflate without the zlib header and trailer.
        // The public constructor always expects zlib.
        state.state.init(state, nowrap ? -15 : 15);
        finished = false;
        // Input always comes from the internal 512-byte buffer, refilled from source.
        state.input = buffer;
        state.inputPos = 0;
        state.availIn = 0;
    }

    /**
     * Lets the wrapped stream load its data, then closes it.
     */
    public void loadData() throws IOException {
        // The source is closed after loading, so later reads go against a closed stream.
        if (source instanceof Loadable)
            ((Loadable) source).loadData();
        source.close();
    }

    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        int result = read(singleByte, 0, 1);
        // Masking keeps byte 0xff from reading as -1.
        return result == -1 ? result : 0xff & singleByte[0];
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0)
            return 0;
        state.outBuffer = buffer;
        state.nextOutIndex = offset;
        state.availOut = length;
        for (;;) {
            // The buffer is refilled only after it is exhausted. A -1 from source marks end of
            // input and is turned into 0 available.
            if (state.availIn == 0 && !inputEnded) {
                state.inputPos = 0;
                state.availIn = source.read(this.buffer, 0, bufferSize);
                if (state.availIn == -1) {
                    state.availIn = 0;
                    inputEnded = true;
                }
            }
            // 0: ok, 1: stream end, -5: no progress possible
            int err = state.inflate(0);
            // With input ended, -5 means no further output can come, so the stream has ended.
            if (inputEnded && err == -5)
                return -1;
            if (err != 0 && err != 1)
                throw new IOException();
            // -1 is returned only when this call produced no bytes. Partial data is returned first
            // and the end is reported on the next call.
            if ((inputEnded || err == 1) && state.availOut == length)
                return -1;
            // The loop repeats only while nothing was produced and the status is 0, since a refill
            // may be needed.
            if (state.availOut != length || err != 0)
                break;
        }
        return length - state.availOut;
    }

    /**
     * @see InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        // Skips at most 512 bytes per call by reading them. It may skip fewer than n and returns
        // -1 at the end.
        int len = 512;
        if (n < len)
            len = (int) n;
        byte[] tmp = new byte[len];
        return read(tmp);
    }

    /**
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        source.close();
    }

}
