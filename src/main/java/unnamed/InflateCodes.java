package unnamed;

/**
 * Block decoder of inflate: reads the deflate blocks (stored, fixed and dynamic Huffman codes)
 * from the stream's input into a sliding window and copies the window out to the stream's output.
 * When a check owner is given, the output is summed with Adler-32 into the stream's adler.
 */
final class InflateCodes {
    // result codes, as zlib
    private static final int OK = 0;
    private static final int STREAM_END = 1;
    private static final int STREAM_ERROR = -2;
    private static final int DATA_ERROR = -3;
    private static final int BUF_ERROR = -5;

    // block modes
    private static final int TYPE = 0;    // get the block type
    private static final int LENS = 1;    // get the lengths of a stored block
    private static final int STORED = 2;  // copy stored bytes
    private static final int TABLE = 3;   // get the table lengths
    private static final int BTREE = 4;   // get the code length code lengths
    private static final int DTREE = 5;   // get the literal/length and distance code lengths
    private static final int CODES = 6;   // decode codes with the trees
    private static final int DRY = 7;     // output the rest of the window
    private static final int DONE = 8;    // all blocks read
    private static final int BAD = 9;     // data error

    // code modes, inside a Huffman block
    private static final int START = 0;
    private static final int LEN = 1;
    private static final int LENEXT = 2;
    private static final int DIST = 3;
    private static final int DISTEXT = 4;
    private static final int COPY = 5;
    private static final int LIT = 6;
    private static final int WASH = 7;
    private static final int END = 8;
    private static final int BADCODE = 9;

    /** All table space one set of dynamic trees may take (entries of three ints). */
    private static final int MANY = 1440;

    private static final int[] MASK = {
        0x00000000, 0x00000001, 0x00000003, 0x00000007, 0x0000000f, 0x0000001f, 0x0000003f,
        0x0000007f, 0x000000ff, 0x000001ff, 0x000003ff, 0x000007ff, 0x00000fff, 0x00001fff,
        0x00003fff, 0x00007fff, 0x0000ffff
    };

    /** Order in which the code length code lengths are sent. */
    private static final int[] BORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private int mode;
    private int left;       // stored bytes left to copy
    private int table;      // table lengths (14 bits)
    private int index;      // index into blens
    private int[] blens;    // code lengths
    private int[] bb = new int[1];
    private int[] tb = new int[1];
    private int last;       // true if this block is the last one

    private int bitk;       // bits in the bit buffer
    private int bitb;       // bit buffer
    private int[] hufts;    // table space of the dynamic trees
    private byte[] window;  // sliding window
    private int end;        // one past the window
    private int read;       // window read pointer
    private int write;      // window write pointer
    private Object checkOwner;
    private long check;

    private InflateTrees trees = new InflateTrees();

    // state of the code decoder
    private int codeMode;
    private int len;
    private int[] tree;
    private int treeIndex;
    private int need;
    private int lit;
    private int get;
    private int dist;
    private int lbits;
    private int dbits;
    private int[] ltree;
    private int ltreeIndex;
    private int[] dtree;
    private int dtreeIndex;

    InflateCodes(ZStream z, Object checkOwner, int windowSize) {
        hufts = new int[MANY * 3];
        window = new byte[windowSize];
        end = windowSize;
        this.checkOwner = checkOwner;
        mode = TYPE;
        reset(z, null);
    }

    /**
     * Starts over with an empty window; the Adler-32 of what was output so far goes to c[0].
     */
    final void reset(ZStream z, long[] c) {
        if (c != null) {
            c[0] = check;
        }
        mode = TYPE;
        bitk = 0;
        bitb = 0;
        read = write = 0;
        if (checkOwner != null) {
            z.adler = check = ZStream.updateAdler32(0L, null, 0, 0);
        }
    }

    final void free(ZStream z) {
        reset(z, null);
        window = null;
        hufts = null;
    }

    private void initCodes(int bl, int bd, int[] tl, int tlIndex, int[] td, int tdIndex) {
        codeMode = START;
        lbits = bl;
        dbits = bd;
        ltree = tl;
        ltreeIndex = tlIndex;
        dtree = td;
        dtreeIndex = tdIndex;
        tree = null;
    }

    /**
     * Decodes as much input as the window and the output allow. Returns 0 (more to do),
     * 1 (last block done), -3 (data error) or -5 (no progress possible).
     */
    final int proceed(ZStream z, int r) {
        int t;
        int b;
        int k;
        int p;
        int n;
        int q;
        int m;

        p = z.inputPos;
        n = z.availIn;
        b = bitb;
        k = bitk;
        q = write;
        m = q < read ? read - q - 1 : end - q;

        while (true) {
            switch (mode) {
                case TYPE:
                    while (k < 3) {
                        if (n != 0) {
                            r = OK;
                        } else {
                            return leave(z, b, k, n, p, q, r);
                        }
                        n--;
                        b |= (z.input[p++] & 0xff) << k;
                        k += 8;
                    }
                    t = b & 7;
                    last = t & 1;
                    switch (t >>> 1) {
                        case 0: // stored
                            b >>>= 3;
                            k -= 3;
                            t = k & 7; // to the byte boundary
                            b >>>= t;
                            k -= t;
                            mode = LENS;
                            break;
                        case 1: { // fixed codes
                            int[] bl = new int[1];
                            int[] bd = new int[1];
                            int[][] tl = new int[1][];
                            int[][] td = new int[1][];
                            InflateTrees.inflateFixedTrees(bl, bd, tl, td);
                            initCodes(bl[0], bd[0], tl[0], 0, td[0], 0);
                            b >>>= 3;
                            k -= 3;
                            mode = CODES;
                            break;
                        }
                        case 2: // dynamic codes
                            b >>>= 3;
                            k -= 3;
                            mode = TABLE;
                            break;
                        default: // illegal block type
                            b >>>= 3;
                            k -= 3;
                            mode = BAD;
                            r = DATA_ERROR;
                            return leave(z, b, k, n, p, q, r);
                    }
                    break;
                case LENS:
                    while (k < 32) {
                        if (n != 0) {
                            r = OK;
                        } else {
                            return leave(z, b, k, n, p, q, r);
                        }
                        n--;
                        b |= (z.input[p++] & 0xff) << k;
                        k += 8;
                    }
                    // the length is followed by its ones' complement
                    if ((((~b) >>> 16) & 0xffff) != (b & 0xffff)) {
                        mode = BAD;
                        r = DATA_ERROR;
                        return leave(z, b, k, n, p, q, r);
                    }
                    left = b & 0xffff;
                    b = k = 0;
                    mode = left != 0 ? STORED : (last != 0 ? DRY : TYPE);
                    break;
                case STORED:
                    if (n == 0) {
                        return leave(z, b, k, n, p, q, r);
                    }
                    if (m == 0) {
                        if (q == end && read != 0) {
                            q = 0;
                            m = q < read ? read - q - 1 : end - q;
                        }
                        if (m == 0) {
                            write = q;
                            r = flush(z, r);
                            q = write;
                            m = q < read ? read - q - 1 : end - q;
                            if (q == end && read != 0) {
                                q = 0;
                                m = q < read ? read - q - 1 : end - q;
                            }
                            if (m == 0) {
                                return leave(z, b, k, n, p, q, r);
                            }
                        }
                    }
                    r = OK;
                    t = left;
                    if (t > n) {
                        t = n;
                    }
                    if (t > m) {
                        t = m;
                    }
                    System.arraycopy(z.input, p, window, q, t);
                    p += t;
                    n -= t;
                    q += t;
                    m -= t;
                    if ((left -= t) != 0) {
                        break;
                    }
                    mode = last != 0 ? DRY : TYPE;
                    break;
                case TABLE:
                    while (k < 14) {
                        if (n != 0) {
                            r = OK;
                        } else {
                            return leave(z, b, k, n, p, q, r);
                        }
                        n--;
                        b |= (z.input[p++] & 0xff) << k;
                        k += 8;
                    }
                    table = t = b & 0x3fff;
                    if ((t & 0x1f) > 29 || ((t >> 5) & 0x1f) > 29) {
                        // too many length or distance symbols
                        mode = BAD;
                        r = DATA_ERROR;
                        return leave(z, b, k, n, p, q, r);
                    }
                    t = 258 + (t & 0x1f) + ((t >> 5) & 0x1f);
                    if (blens == null || blens.length < t) {
                        blens = new int[t];
                    } else {
                        for (int i = 0; i < t; i++) {
                            blens[i] = 0;
                        }
                    }
                    b >>>= 14;
                    k -= 14;
                    index = 0;
                    mode = BTREE;
                    // fall through
                case BTREE:
                    while (index < 4 + (table >>> 10)) {
                        while (k < 3) {
                            if (n != 0) {
                                r = OK;
                            } else {
                                return leave(z, b, k, n, p, q, r);
                            }
                            n--;
                            b |= (z.input[p++] & 0xff) << k;
                            k += 8;
                        }
                        blens[BORDER[index++]] = b & 7;
                        b >>>= 3;
                        k -= 3;
                    }
                    while (index < 19) {
                        blens[BORDER[index++]] = 0;
                    }
                    bb[0] = 7;
                    t = trees.inflateCodeLengths(blens, bb, tb, hufts);
                    if (t != OK) {
                        r = t;
                        if (r == DATA_ERROR) {
                            blens = null;
                            mode = BAD;
                        }
                        return leave(z, b, k, n, p, q, r);
                    }
                    index = 0;
                    mode = DTREE;
                    // fall through
                case DTREE:
                    while (true) {
                        t = table;
                        if (!(index < 258 + (t & 0x1f) + ((t >> 5) & 0x1f))) {
                            break;
                        }
                        int i;
                        int j;
                        int c;
                        t = bb[0];
                        while (k < t) {
                            if (n != 0) {
                                r = OK;
                            } else {
                                return leave(z, b, k, n, p, q, r);
                            }
                            n--;
                            b |= (z.input[p++] & 0xff) << k;
                            k += 8;
                        }
                        t = hufts[(tb[0] + (b & MASK[t])) * 3 + 1];
                        c = hufts[(tb[0] + (b & MASK[t])) * 3 + 2];
                        if (c < 16) {
                            b >>>= t;
                            k -= t;
                            blens[index++] = c;
                        } else { // 16: repeat the last length, 17 and 18: runs of zeros
                            i = c == 18 ? 7 : c - 14;
                            j = c == 18 ? 11 : 3;
                            while (k < t + i) {
                                if (n != 0) {
                                    r = OK;
                                } else {
                                    return leave(z, b, k, n, p, q, r);
                                }
                                n--;
                                b |= (z.input[p++] & 0xff) << k;
                                k += 8;
                            }
                            b >>>= t;
                            k -= t;
                            j += b & MASK[i];
                            b >>>= i;
                            k -= i;
                            i = index;
                            t = table;
                            if (i + j > 258 + (t & 0x1f) + ((t >> 5) & 0x1f) || (c == 16 && i < 1)) {
                                // invalid bit length repeat
                                blens = null;
                                mode = BAD;
                                r = DATA_ERROR;
                                return leave(z, b, k, n, p, q, r);
                            }
                            c = c == 16 ? blens[i - 1] : 0;
                            do {
                                blens[i++] = c;
                            } while (--j != 0);
                            index = i;
                        }
                    }
                    tb[0] = -1;
                    {
                        int[] bl = new int[1];
                        int[] bd = new int[1];
                        int[] tl = new int[1];
                        int[] td = new int[1];
                        bl[0] = 9; // lookup bits, at most 9
                        bd[0] = 6;
                        t = table;
                        t = trees.inflateDynamicTrees(257 + (t & 0x1f), 1 + ((t >> 5) & 0x1f), blens, bl, bd, tl, td, hufts);
                        if (t != OK) {
                            if (t == DATA_ERROR) {
                                blens = null;
                                mode = BAD;
                            }
                            r = t;
                            return leave(z, b, k, n, p, q, r);
                        }
                        initCodes(bl[0], bd[0], hufts, tl[0], hufts, td[0]);
                    }
                    mode = CODES;
                    // fall through
                case CODES:
                    bitb = b;
                    bitk = k;
                    z.availIn = n;
                    z.totalIn += p - z.inputPos;
                    z.inputPos = p;
                    write = q;
                    if ((r = decodeCodes(z, r)) != STREAM_END) {
                        return flush(z, r);
                    }
                    r = OK;
                    p = z.inputPos;
                    n = z.availIn;
                    b = bitb;
                    k = bitk;
                    q = write;
                    m = q < read ? read - q - 1 : end - q;
                    if (last == 0) {
                        mode = TYPE;
                        break;
                    }
                    mode = DRY;
                    // fall through
                case DRY:
                    write = q;
                    r = flush(z, r);
                    q = write;
                    m = q < read ? read - q - 1 : end - q;
                    if (read != write) {
                        return leave(z, b, k, n, p, q, r);
                    }
                    mode = DONE;
                    // fall through
                case DONE:
                    r = STREAM_END;
                    return leave(z, b, k, n, p, q, r);
                case BAD:
                    r = DATA_ERROR;
                    return leave(z, b, k, n, p, q, r);
                default:
                    r = STREAM_ERROR;
                    return leave(z, b, k, n, p, q, r);
            }
        }
    }

    /**
     * Saves the local decoding state and flushes the window.
     */
    private int leave(ZStream z, int b, int k, int n, int p, int q, int r) {
        bitb = b;
        bitk = k;
        z.availIn = n;
        z.totalIn += p - z.inputPos;
        z.inputPos = p;
        write = q;
        return flush(z, r);
    }

    /**
     * Copies as much as possible from the window to the output.
     */
    private int flush(ZStream z, int r) {
        int n;
        int p;
        int q;

        p = z.nextOutIndex;
        q = read;

        // bytes up to the write pointer or the end of the window
        n = (q <= write ? write : end) - q;
        if (n > z.availOut) {
            n = z.availOut;
        }
        if (n != 0 && r == BUF_ERROR) {
            r = OK;
        }
        z.availOut -= n;
        z.totalOut += n;
        if (checkOwner != null) {
            z.adler = check = ZStream.updateAdler32(check, window, q, n);
        }
        System.arraycopy(window, q, z.outBuffer, p, n);
        p += n;
        q += n;

        // the window wrapped: copy from its start too
        if (q == end) {
            q = 0;
            if (write == end) {
                write = 0;
            }
            n = write - q;
            if (n > z.availOut) {
                n = z.availOut;
            }
            if (n != 0 && r == BUF_ERROR) {
                r = OK;
            }
            z.availOut -= n;
            z.totalOut += n;
            if (checkOwner != null) {
                z.adler = check = ZStream.updateAdler32(check, window, q, n);
            }
            System.arraycopy(window, q, z.outBuffer, p, n);
            p += n;
            q += n;
        }

        z.nextOutIndex = p;
        read = q;
        return r;
    }

    /**
     * Saves the local decoding state without flushing.
     */
    private void save(ZStream z, int b, int k, int n, int p, int q) {
        bitb = b;
        bitk = k;
        z.availIn = n;
        z.totalIn += p - z.inputPos;
        z.inputPos = p;
        write = q;
    }

    /**
     * Decodes literal/length and distance codes of one Huffman block into the window.
     */
    private int decodeCodes(ZStream z, int r) {
        int j;
        int tindex;
        int e;
        int b;
        int k;
        int p;
        int n;
        int q;
        int m;
        int f;

        p = z.inputPos;
        n = z.availIn;
        b = bitb;
        k = bitk;
        q = write;
        m = q < read ? read - q - 1 : end - q;

        while (true) {
            switch (codeMode) {
                case START:
                    if (m >= 258 && n >= 10) {
                        save(z, b, k, n, p, q);
                        r = decodeFast(z);
                        p = z.inputPos;
                        n = z.availIn;
                        b = bitb;
                        k = bitk;
                        q = write;
                        m = q < read ? read - q - 1 : end - q;
                        if (r != OK) {
                            codeMode = r == STREAM_END ? WASH : BADCODE;
                            break;
                        }
                    }
                    need = lbits;
                    tree = ltree;
                    treeIndex = ltreeIndex;
                    codeMode = LEN;
                    // fall through
                case LEN:
                    j = need;
                    while (k < j) {
                        if (n != 0) {
                            r = OK;
                        } else {
                            return leave(z, b, k, n, p, q, r);
                        }
                        n--;
                        b |= (z.input[p++] & 0xff) << k;
                        k += 8;
                    }
                    tindex = (treeIndex + (b & MASK[j])) * 3;
                    b >>>= tree[tindex + 1];
                    k -= tree[tindex + 1];
                    e = tree[tindex];
                    if (e == 0) { // literal
                        lit = tree[tindex + 2];
                        codeMode = LIT;
                        break;
                    }
                    if ((e & 16) != 0) { // length
                        get = e & 15;
                        len = tree[tindex + 2];
                        codeMode = LENEXT;
                        break;
                    }
                    if ((e & 64) == 0) { // next table
                        need = e;
                        treeIndex = tindex / 3 + tree[tindex + 2];
                        break;
                    }
                    if ((e & 32) != 0) { // end of block
                        codeMode = WASH;
                        break;
                    }
                    codeMode = BADCODE; // invalid literal/length code
                    r = DATA_ERROR;
                    return leave(z, b, k, n, p, q, r);
                case LENEXT:
                    j = get;
                    while (k < j) {
                        if (n != 0) {
                            r = OK;
                        } else {
                            return leave(z, b, k, n, p, q, r);
                        }
                        n--;
                        b |= (z.input[p++] & 0xff) << k;
                        k += 8;
                    }
                    len += b & MASK[j];
                    b >>>= j;
                    k -= j;
                    need = dbits;
                    tree = dtree;
                    treeIndex = dtreeIndex;
                    codeMode = DIST;
                    // fall through
                case DIST:
                    j = need;
                    while (k < j) {
                        if (n != 0) {
                            r = OK;
                        } else {
                            return leave(z, b, k, n, p, q, r);
                        }
                        n--;
                        b |= (z.input[p++] & 0xff) << k;
                        k += 8;
                    }
                    tindex = (treeIndex + (b & MASK[j])) * 3;
                    b >>>= tree[tindex + 1];
                    k -= tree[tindex + 1];
                    e = tree[tindex];
                    if ((e & 16) != 0) { // distance
                        get = e & 15;
                        dist = tree[tindex + 2];
                        codeMode = DISTEXT;
                        break;
                    }
                    if ((e & 64) == 0) { // next table
                        need = e;
                        treeIndex = tindex / 3 + tree[tindex + 2];
                        break;
                    }
                    codeMode = BADCODE; // invalid distance code
                    r = DATA_ERROR;
                    return leave(z, b, k, n, p, q, r);
                case DISTEXT:
                    j = get;
                    while (k < j) {
                        if (n != 0) {
                            r = OK;
                        } else {
                            return leave(z, b, k, n, p, q, r);
                        }
                        n--;
                        b |= (z.input[p++] & 0xff) << k;
                        k += 8;
                    }
                    dist += b & MASK[j];
                    b >>>= j;
                    k -= j;
                    codeMode = COPY;
                    // fall through
                case COPY:
                    f = q - dist;
                    while (f < 0) { // modulo the window size
                        f += end;
                    }
                    while (len != 0) {
                        if (m == 0) {
                            if (q == end && read != 0) {
                                q = 0;
                                m = q < read ? read - q - 1 : end - q;
                            }
                            if (m == 0) {
                                write = q;
                                r = flush(z, r);
                                q = write;
                                m = q < read ? read - q - 1 : end - q;
                                if (q == end && read != 0) {
                                    q = 0;
                                    m = q < read ? read - q - 1 : end - q;
                                }
                                if (m == 0) {
                                    return leave(z, b, k, n, p, q, r);
                                }
                            }
                        }
                        window[q++] = window[f++];
                        m--;
                        if (f == end) {
                            f = 0;
                        }
                        len--;
                    }
                    codeMode = START;
                    break;
                case LIT:
                    if (m == 0) {
                        if (q == end && read != 0) {
                            q = 0;
                            m = q < read ? read - q - 1 : end - q;
                        }
                        if (m == 0) {
                            write = q;
                            r = flush(z, r);
                            q = write;
                            m = q < read ? read - q - 1 : end - q;
                            if (q == end && read != 0) {
                                q = 0;
                                m = q < read ? read - q - 1 : end - q;
                            }
                            if (m == 0) {
                                return leave(z, b, k, n, p, q, r);
                            }
                        }
                    }
                    r = OK;
                    window[q++] = (byte) lit;
                    m--;
                    codeMode = START;
                    break;
                case WASH:
                    if (k > 7) { // give back an unused whole byte
                        k -= 8;
                        n++;
                        p--;
                    }
                    write = q;
                    r = flush(z, r);
                    q = write;
                    m = q < read ? read - q - 1 : end - q;
                    if (read != write) {
                        return leave(z, b, k, n, p, q, r);
                    }
                    codeMode = END;
                    // fall through
                case END:
                    r = STREAM_END;
                    save(z, b, k, n, p, q);
                    return r;
                case BADCODE:
                    r = DATA_ERROR;
                    return leave(z, b, k, n, p, q, r);
                default:
                    r = STREAM_ERROR;
                    return leave(z, b, k, n, p, q, r);
            }
        }
    }

    /**
     * Decodes codes while at least 258 bytes of window and 10 bytes of input are free, without
     * the per-step checks. Returns 0, 1 (end of block) or -3.
     */
    private int decodeFast(ZStream z) {
        int t;
        int[] tp;
        int tpIndex;
        int e;
        int b;
        int k;
        int p;
        int n;
        int q;
        int m;
        int ml;
        int md;
        int c;
        int d;
        int r;
        int entry;

        p = z.inputPos;
        n = z.availIn;
        b = bitb;
        k = bitk;
        q = write;
        m = q < read ? read - q - 1 : end - q;

        ml = MASK[lbits];
        md = MASK[dbits];

        do {
            // at least 20 bits for a literal/length code and its extra bits
            while (k < 20) {
                n--;
                b |= (z.input[p++] & 0xff) << k;
                k += 8;
            }
            t = b & ml;
            tp = ltree;
            tpIndex = ltreeIndex;
            entry = (tpIndex + t) * 3;
            if ((e = tp[entry]) == 0) {
                b >>>= tp[entry + 1];
                k -= tp[entry + 1];
                window[q++] = (byte) tp[entry + 2];
                m--;
                continue;
            }
            do {
                b >>>= tp[entry + 1];
                k -= tp[entry + 1];
                if ((e & 16) != 0) {
                    e &= 15;
                    c = tp[entry + 2] + (b & MASK[e]);
                    b >>>= e;
                    k -= e;

                    // at least 15 bits for a distance code
                    while (k < 15) {
                        n--;
                        b |= (z.input[p++] & 0xff) << k;
                        k += 8;
                    }
                    t = b & md;
                    tp = dtree;
                    tpIndex = dtreeIndex;
                    entry = (tpIndex + t) * 3;
                    e = tp[entry];
                    do {
                        b >>>= tp[entry + 1];
                        k -= tp[entry + 1];
                        if ((e & 16) != 0) {
                            e &= 15;
                            while (k < e) {
                                n--;
                                b |= (z.input[p++] & 0xff) << k;
                                k += 8;
                            }
                            d = tp[entry + 2] + (b & MASK[e]);
                            b >>>= e;
                            k -= e;

                            // copy c bytes from d back; the window may wrap behind q
                            m -= c;
                            r = q - d;
                            while (r < 0) {
                                r += end;
                            }
                            do {
                                window[q++] = window[r++];
                                if (r == end) {
                                    r = 0;
                                }
                            } while (--c != 0);
                            break;
                        } else if ((e & 64) == 0) {
                            t += tp[entry + 2];
                            t += b & MASK[e];
                            entry = (tpIndex + t) * 3;
                            e = tp[entry];
                        } else {
                            // invalid distance code
                            giveBack(z, b, k, n, p, q);
                            return DATA_ERROR;
                        }
                    } while (true);
                    break;
                }

                if ((e & 64) == 0) {
                    t += tp[entry + 2];
                    t += b & MASK[e];
                    entry = (tpIndex + t) * 3;
                    if ((e = tp[entry]) == 0) {
                        b >>>= tp[entry + 1];
                        k -= tp[entry + 1];
                        window[q++] = (byte) tp[entry + 2];
                        m--;
                        break;
                    }
                } else if ((e & 32) != 0) {
                    giveBack(z, b, k, n, p, q);
                    return STREAM_END;
                } else {
                    // invalid literal/length code
                    giveBack(z, b, k, n, p, q);
                    return DATA_ERROR;
                }
            } while (true);
        } while (m >= 258 && n >= 10);

        giveBack(z, b, k, n, p, q);
        return OK;
    }

    /**
     * Returns whole unused bytes of the bit buffer to the input and saves the state.
     */
    private void giveBack(ZStream z, int b, int k, int n, int p, int q) {
        int c = z.availIn - n;
        c = (k >> 3) < c ? k >> 3 : c;
        n += c;
        p -= c;
        k -= c << 3;
        save(z, b, k, n, p, q);
    }
}
