package unnamed;

/**
 * Big-endian int packing into byte arrays, the byte order DataOutputStream uses.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Reads the 4 bytes at offset as one int, most significant byte first.
     */
    public static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16
                | (buffer[offset + 2] & 0xFF) << 8 | (buffer[offset + 3] & 0xFF);
    }

    /**
     * Writes value into the 4 bytes at offset, most significant byte first.
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }
}
