/*
 * Computes a SHA-256 digest, driven by the BlockDigest base class through processBlock,
 * processLength and finish. Each processBlock call packs four bytes into the 16-word block. The
 * sixteenth word triggers finishBlock, which expands the block to 64 words, runs 64 rounds on the
 * eight hash words and clears the block. writeDigest finishes, writes the eight words big-endian
 * and resets, so one instance can hash message after message.
 */
package unnamed;

/**
 * SHA-256 message digest.
 */
public final class Sha256
  extends BlockDigest
{
    /**
     * Eight words that seed hash0 to hash7 on every reset.
     */
    private static final int[] INITIAL_HASH =
      {
        0x6A09E667, 0xBB67AE85, 0x3C6EF372, 0xA54FF53A,
        0x510E527F, 0x9B05688C, 0x1F83D9AB, 0x5BE0CD19
      };

    /**
     * The 64 per-round constants, indexed by the round counter t from 0 to 63 in finishBlock.
     */
    private static int[] ROUND_CONSTANTS =
      DateUtils.readIntArray(3867, 64, 32);

    /**
     * Running hash words; finishBlock adds each block's result to them, and writeDigest outputs
     * them in this order.
     */
    private int hash0;
    private int hash1;
    private int hash2;
    private int hash3;
    private int hash4;
    private int hash5;
    private int hash6;
    private int hash7;

    /**
     * Slots 0 to 15 hold the current block's words, and 16 to 63 the expansion computed in
     * finishBlock.
     */
    private int[] schedule = new int[64];
    /**
     * Next free block slot, from 0 to 15; it never stays at 16 because finishBlock resets it.
     */
    private int wordIndex;

    public Sha256 ()
    {
        reset();
    }

    public final int getDigestLength ()
    {
        return 32;
    }

    protected final void processBlock (byte[] in, int off)
    {
        // Big-endian packing: bytes 0x01, 0x02, 0x03 and 0x04 form 0x01020304. Masking with 0xFF
        // stops a negative byte from sign-extending over the higher bytes.
        schedule[wordIndex++] =
          (in[off] & 0xFF) << 24 | (in[off + 1] & 0xFF) << 16 | (in[off + 2] & 0xFF) << 8 | (in[off + 3] & 0xFF);

        if (wordIndex == 16)
        {
            finishBlock();
        }
    }

    private static void writeInt (int val, byte[] out, int pos)
    {
        // Arithmetic >> is harmless here because the byte cast keeps only the low 8 bits. Example:
        // 0x12345678 is written as 12 34 56 78.
        out[pos] = (byte)(val >> 24);
        out[pos + 1] = (byte)(val >>> 16);
        out[pos + 2] = (byte)(val >>> 8);
        out[pos + 3] = (byte)val;
    }

    protected final void processLength (long bitLength)
    {
        // The 64-bit length needs slots 14 and 15. If slot 14 is already filled (wordIndex 15),
        // the block is compressed first and the length goes into the next, cleared block.
        if (wordIndex > 14)
        {
            finishBlock();
        }

        // The high 32 bits go to slot 14 and the low 32 bits to slot 15.
        schedule[14] = (int)(bitLength >>> 32);
        schedule[15] = (int)(bitLength);
    }

    public final int writeDigest (byte[] out, int pos)
    {
        // finish is inherited; it runs before the words are read so the final block is included.
        finish();

        writeInt(hash0, out, pos);
        writeInt(hash1, out, pos + 4);
        writeInt(hash2, out, pos + 8);
        writeInt(hash3, out, pos + 12);
        writeInt(hash4, out, pos + 16);
        writeInt(hash5, out, pos + 20);
        writeInt(hash6, out, pos + 24);
        writeInt(hash7, out, pos + 28);

        // Resetting after output lets the same instance hash a new message.
        reset();

        return 32;
    }

    /**
     * reset the internal state
     */
    public final void reset ()
    {
        // Clears the base-class state as well, then reseeds the hash words and empties the block;
        // the constructor relies on this for a fresh instance.
        super.reset();

        hash0 = INITIAL_HASH[0];
        hash1 = INITIAL_HASH[1];
        hash2 = INITIAL_HASH[2];
        hash3 = INITIAL_HASH[3];
        hash4 = INITIAL_HASH[4];
        hash5 = INITIAL_HASH[5];
        hash6 = INITIAL_HASH[6];
        hash7 = INITIAL_HASH[7];
        wordIndex = 0;
        for (int i = 0; i != schedule.length; i++)
        {
            schedule[i] = 0;
        }
    }

    /**
     * Processes one full 16-word block. The 64 rounds are unrolled eight per loop pass. Instead of
     * shifting a to h along after each round, every step writes to whichever variable holds the h
     * role, and after eight steps the roles line up again.
     */
    protected final void finishBlock ()
    {
        //
        // expand 16 word block into 64 word blocks.
        //
        for (int t = 16; t <= 63; t++)
        {
            int w2 = schedule[t - 2];
            int seg2 = rotateRight(w2, 17) ^ rotateRight(w2, 19) ^ (w2 >>> 10);
            int w15 = schedule[t - 15];
            int seg1 = rotateRight(w15, 7) ^ rotateRight(w15, 18) ^ (w15 >>> 3);
            // Each new word mixes w[t-2] and w[t-15] through rotations and shifts, then adds
            // w[t-7] and w[t-16]; all sums wrap modulo 2^32 through int overflow.
            schedule[t] = seg2 + schedule[t - 7] + seg1 + schedule[t - 16];
        }

        //
        // set up working variables.
        //
        int a = hash0;
        int b = hash1;
        int c = hash2;
        int d = hash3;
        int e = hash4;
        int f = hash5;
        int g = hash6;
        int h = hash7;

        int t = 0;
        for (int i = 0; i < 8; i++)
        {
            // t = 8 * i
            h += rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25);
            h += (e & f) ^ ((~e) & g);
            h += ROUND_CONSTANTS[t];
            h += schedule[t];
            // The first half of the step is added to d, which becomes the next round's e. h then
            // gains the a-side terms and becomes the next round's a.
            d += h;
            h += rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22);
            h += (a & b) ^ (a & c) ^ (b & c);
            t++;

            // t = 8 * i + 1
            g += rotateRight(d, 6) ^ rotateRight(d, 11) ^ rotateRight(d, 25);
            g += (d & e) ^ ((~d) & f);
            g += ROUND_CONSTANTS[t];
            g += schedule[t];
            c += g;
            g += rotateRight(h, 2) ^ rotateRight(h, 13) ^ rotateRight(h, 22);
            g += (h & a) ^ (h & b) ^ (a & b);
            t++;

            // t = 8 * i + 2
            f += rotateRight(c, 6) ^ rotateRight(c, 11) ^ rotateRight(c, 25);
            f += (c & d) ^ ((~c) & e);
            f += ROUND_CONSTANTS[t];
            f += schedule[t];
            b += f;
            f += rotateRight(g, 2) ^ rotateRight(g, 13) ^ rotateRight(g, 22);
            f += (g & h) ^ (g & a) ^ (h & a);
            t++;

            // t = 8 * i + 3
            e += rotateRight(b, 6) ^ rotateRight(b, 11) ^ rotateRight(b, 25);
            e += (b & c) ^ ((~b) & d);
            e += ROUND_CONSTANTS[t];
            e += schedule[t];
            a += e;
            e += rotateRight(f, 2) ^ rotateRight(f, 13) ^ rotateRight(f, 22);
            e += (f & g) ^ (f & h) ^ (g & h);
            t++;

            // t = 8 * i + 4
            d += rotateRight(a, 6) ^ rotateRight(a, 11) ^ rotateRight(a, 25);
            d += (a & b) ^ ((~a) & c);
            d += ROUND_CONSTANTS[t];
            d += schedule[t];
            h += d;
            d += rotateRight(e, 2) ^ rotateRight(e, 13) ^ rotateRight(e, 22);
            d += (e & f) ^ (e & g) ^ (f & g);
            t++;

            // t = 8 * i + 5
            c += rotateRight(h, 6) ^ rotateRight(h, 11) ^ rotateRight(h, 25);
            c += (h & a) ^ ((~h) & b);
            c += ROUND_CONSTANTS[t];
            c += schedule[t];
            g += c;
            c += rotateRight(d, 2) ^ rotateRight(d, 13) ^ rotateRight(d, 22);
            c += (d & e) ^ (d & f) ^ (e & f);
            t++;

            // t = 8 * i + 6
            b += rotateRight(g, 6) ^ rotateRight(g, 11) ^ rotateRight(g, 25);
            b += (g & h) ^ ((~g) & a);
            b += ROUND_CONSTANTS[t];
            b += schedule[t];
            f += b;
            b += rotateRight(c, 2) ^ rotateRight(c, 13) ^ rotateRight(c, 22);
            b += (c & d) ^ (c & e) ^ (d & e);
            t++;

            // t = 8 * i + 7
            a += rotateRight(f, 6) ^ rotateRight(f, 11) ^ rotateRight(f, 25);
            a += (f & g) ^ ((~f) & h);
            a += ROUND_CONSTANTS[t];
            a += schedule[t];
            e += a;
            a += rotateRight(b, 2) ^ rotateRight(b, 13) ^ rotateRight(b, 22);
            a += (b & c) ^ (b & d) ^ (c & d);
            t++;
        }

        // The block's result is added into the running hash words.
        hash0 += a;
        hash1 += b;
        hash2 += c;
        hash3 += d;
        hash4 += e;
        hash5 += f;
        hash6 += g;
        hash7 += h;

        wordIndex = 0;
        // The block is emptied so the next one starts at slot 0, with zeros in every slot not yet
        // written.
        for (int i = 0; i != schedule.length; i++)
        {
            schedule[i] = 0;
        }
    }

    /**
     * Valid for n from 1 to 31; the calls here use 2 to 25. Example: rotateRight(1, 1) is
     * 0x80000000.
     */
    private static int rotateRight (int x, int n)
    {
        return (x >>> n) | (x << (32 - n));
    }
}
