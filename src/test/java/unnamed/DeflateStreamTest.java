package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;

/**
 * The zlib port speaks standard zlib: java.util.zip reads what it writes and the other way round.
 */
public class DeflateStreamTest {

    private static byte[] sample() {
        byte[] data = new byte[70000];
        Random random = new Random(3);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < 40000 ? 'a' + random.nextInt(6) : random.nextInt());
        }
        return data;
    }

    @Test
    public void outputInflatesWithJavaUtilZip() throws IOException, DataFormatException {
        byte[] data = sample();
        for (int level = 0; level <= 9; level += 3) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            DeflateOutputStream out = new DeflateOutputStream(compressed, level);
            out.write(data, 0, data.length);
            out.loadData();

            Inflater inflater = new Inflater();
            inflater.setInput(compressed.toByteArray());
            byte[] result = new byte[data.length + 1];
            int n = inflater.inflate(result);
            assertTrue("stream finished at level " + level, inflater.finished());
            byte[] inflated = new byte[n];
            System.arraycopy(result, 0, inflated, 0, n);
            assertArrayEquals(data, inflated);
        }
    }

    @Test
    public void inputInflatesJavaUtilZipOutput() throws IOException {
        byte[] data = sample();
        for (int level = 1; level <= 9; level += 4) {
            Deflater deflater = new Deflater(level);
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }

            DeflateInputStream in = new DeflateInputStream(new ByteArrayInputStream(compressed.toByteArray()));
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                result.write(buffer, 0, n);
            }
            assertArrayEquals(data, result.toByteArray());
        }
    }
}
