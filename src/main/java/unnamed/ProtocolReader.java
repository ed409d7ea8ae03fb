package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object encoding on the wire and inside setting streams. Each value is sent as an int length
 * followed by that many bytes of ObjectSerializer encoding, so a value can be read from any
 * stream (a socket or codec stream too, whose available() says nothing) and the bytes after it
 * stay where the next reader expects them.
 */
public final class ProtocolReader {

    private DataInputStream input;

    private DataOutputStream output;

    public ProtocolReader(InputStream in) {
        this.input = (in instanceof DataInputStream) ? (DataInputStream) in : new DataInputStream(in);
    }

    public ProtocolReader(OutputStream out) {
        this.output = (out instanceof DataOutputStream) ? (DataOutputStream) out : new DataOutputStream(out);
    }

    /**
     * Reads the next value from the stream.
     */
    public final Object readValue() throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Invalid value length: " + length);
        }
        byte[] data = new byte[length];
        input.readFully(data);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            return ObjectSerializer.readObject(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes a value and flushes it to the underlying stream.
     */
    public final void writeValue(Object value) throws IOException {
        byte[] data = ObjectSerializer.serialize(value);
        output.writeInt(data.length);
        output.write(data);
        output.flush();
    }

    public final void writeObject(Object value) throws IOException {
        writeValue(value);
    }

    public static Object read(InputStream in) throws IOException {
        return new ProtocolReader(in).readValue();
    }

    public static void write(Record record, OutputStream out) throws IOException {
        new ProtocolReader(out).writeValue(record);
    }
}
