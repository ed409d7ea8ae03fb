package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Growing output buffer whose bytes can be read in place, without the copy toByteArray makes.
 */
public final class ByteBufferStream extends ByteArrayOutputStream {

    /**
     * The internal buffer; only the first size() bytes are valid.
     */
    public final byte[] getBuffer() {
        return buf;
    }
}
