package unnamed;

import org.bouncycastle.util.encoders.Base64;

/**
 * Base64 text codec for binary values sent as text: the identity token of the validation SMS and
 * the payload of a trigger message.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    /**
     * Returns the Base64 characters of data as ASCII bytes.
     */
    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }

    /**
     * Decodes Base64 characters given as ASCII bytes; white space is skipped. Text that is not
     * Base64 throws a RuntimeException (DecoderException).
     */
    public static byte[] decode(byte[] text) {
        return Base64.decode(text);
    }
}
