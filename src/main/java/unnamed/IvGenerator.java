package unnamed;

import java.util.Random;

/**
 * Random bytes for the first (IV) block of an encrypted stream. CLDC has no SecureRandom, so the
 * generator is seeded from the clock and the heap state once and then kept for the whole run.
 */
public final class IvGenerator {

    private static Random random;

    private IvGenerator() {
    }

    /**
     * Fills buffer with random bytes from offset to its end.
     */
    public static synchronized void fill(byte[] buffer, int offset) {
        if (random == null) {
            Runtime runtime = Runtime.getRuntime();
            long seed = System.currentTimeMillis() ^ ((long) runtime.freeMemory() << 32)
                    ^ System.identityHashCode(buffer);
            random = new Random(seed);
        }
        int i = offset;
        while (i < buffer.length) {
            int bits = random.nextInt();
            for (int n = 0; n < 4 && i < buffer.length; n++) {
                buffer[i++] = (byte) bits;
                bits >>>= 8;
            }
        }
    }
}
