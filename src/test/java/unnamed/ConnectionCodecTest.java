package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;

/**
 * The link's codec streams: 32 = zlib, 64 = AES/CBC with the peer's key.
 */
public class ConnectionCodecTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private final ConnectionCodec codec = new ConnectionCodec();

    private static byte[] payload() {
        byte[] data = new byte[20000];
        Random random = new Random(7);
        for (int i = 0; i < data.length; i++) {
            // text-like runs with some noise, so every block kind of the deflater is used
            data[i] = (byte) (i % 3000 < 2000 ? "Subject: Meeting at ten\r\n".charAt(i % 25) : random.nextInt());
        }
        return data;
    }

    private byte[] encode(short encoding, byte[] key, byte[] data) throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputStream out = codec.createOutputStream(encoding, key, wire);
        out.write(data, 0, 100);
        out.write(data, 100, data.length - 100);
        ((Loadable) out).loadData();
        return wire.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[777];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void zlibPayloadComesBackWhole() throws IOException {
        byte[] data = payload();
        byte[] wire = encode((short) 32, null, data);
        assertArrayEquals(data, readAll(codec.createInputStream((short) 32, null, new ByteArrayInputStream(wire))));
    }

    @Test
    public void encryptedPayloadComesBackWhole() throws IOException {
        byte[] data = payload();
        byte[] wire = encode((short) 64, KEY, data);
        assertArrayEquals(data, readAll(codec.createInputStream((short) 64, KEY, new ByteArrayInputStream(wire))));
    }

    @Test
    public void wrongKeyAndCutStreamFailToRead() throws IOException {
        byte[] data = payload();
        // compressed, then encrypted, as the link sends it
        byte[] wire = encode((short) 64, KEY, encode((short) 32, null, data));
        byte[] wrongKey = "0123456789abcdeF".getBytes();
        try {
            readAll(codec.createInputStream((short) 32, null,
                    codec.createInputStream((short) 64, wrongKey, new ByteArrayInputStream(wire))));
            fail("read with a wrong key");
        } catch (IOException expected) {
        }

        byte[] cut = new byte[wire.length - 5];
        System.arraycopy(wire, 0, cut, 0, cut.length);
        try {
            readAll(codec.createInputStream((short) 64, KEY, new ByteArrayInputStream(cut)));
            fail("read a cut stream");
        } catch (IOException expected) {
        }
    }
}
