package unnamed;

/**
 * Deflate state of a ZStream: the sliding window with its hash chains, the literal/distance
 * buffer of the current block, the Huffman heap used by HuffmanTree, and the pending buffer of
 * compressed bytes that ZStream.flushOutput copies to the output. Writes the zlib header and the
 * Adler-32 trailer unless the stream is raw (negative window bits).
 */
final class PendingOutput {
    // flush modes
    private static final int NO_FLUSH = 0;
    private static final int PARTIAL_FLUSH = 1;
    private static final int FULL_FLUSH = 3;
    private static final int FINISH = 4;

    // result codes
    private static final int OK = 0;
    private static final int STREAM_END = 1;
    private static final int STREAM_ERROR = -2;
    private static final int DATA_ERROR = -3;
    private static final int BUF_ERROR = -5;

    private static final int INIT_STATE = 42;
    private static final int BUSY_STATE = 113;
    private static final int FINISH_STATE = 666;

    // compression functions
    private static final int STORED = 0;
    private static final int FAST = 1;
    private static final int SLOW = 2;

    // block states
    private static final int NEED_MORE = 0;
    private static final int BLOCK_DONE = 1;
    private static final int FINISH_STARTED = 2;
    private static final int FINISH_DONE = 3;

    private static final int PRESET_DICT = 0x20;
    private static final int DEFLATED = 8;
    private static final int MEM_LEVEL = 8;

    private static final int STORED_BLOCK = 0;
    private static final int STATIC_TREES = 1;
    private static final int DYN_TREES = 2;

    private static final int BUF_SIZE = 16;
    private static final int REP_3_6 = 16;
    private static final int REPZ_3_10 = 17;
    private static final int REPZ_11_138 = 18;

    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;

    private static final int D_CODES = 30;
    private static final int BL_CODES = 19;
    private static final int LITERALS = 256;
    private static final int L_CODES = LITERALS + 1 + 29;
    private static final int HEAP_SIZE = 2 * L_CODES + 1;
    private static final int END_BLOCK = 256;

    /** Per level: good length, max lazy, nice length, max chain, function. */
    private static final int[][] CONFIG = {
        {0, 0, 0, 0, STORED},
        {4, 4, 8, 4, FAST},
        {4, 5, 16, 8, FAST},
        {4, 6, 32, 32, FAST},
        {4, 4, 16, 16, SLOW},
        {8, 16, 32, 32, SLOW},
        {8, 16, 128, 128, SLOW},
        {8, 32, 128, 256, SLOW},
        {32, 128, 258, 1024, SLOW},
        {32, 258, 258, 4096, SLOW}
    };

    private ZStream strm;
    private int status;

    byte[] pendingBuffer;
    private int pendingBufferSize;
    int pendingOut;
    int pendingCount;

    private int noHeader;
    private int lastFlush;

    private int wSize;
    private int wBits;
    private int wMask;
    private byte[] window;
    private int windowSize;
    private short[] prev;
    private short[] head;
    private int insH;
    private int hashSize;
    private int hashBits;
    private int hashMask;
    private int hashShift;

    private int blockStart;
    private int matchLength;
    private int prevMatch;
    private int matchAvailable;
    private int strStart;
    private int matchStart;
    private int lookahead;
    private int prevLength;
    private int maxChainLength;
    private int maxLazyMatch;
    private int level;
    private int goodMatch;
    private int niceMatch;

    private short[] dynLtree = new short[HEAP_SIZE * 2];
    private short[] dynDtree = new short[(2 * D_CODES + 1) * 2];
    private short[] blTree = new short[(2 * BL_CODES + 1) * 2];
    private HuffmanTree lDesc = new HuffmanTree();
    private HuffmanTree dDesc = new HuffmanTree();
    private HuffmanTree blDesc = new HuffmanTree();

    /** Number of codes at each bit length, for HuffmanTree. */
    short[] blCount = new short[16];
    /** Heap of the Huffman tree build; heap[0] is not used. */
    int[] heap = new int[2 * L_CODES + 1];
    int heapLen;
    int heapMax;
    /** Depth of each subtree, to break ties between equal frequencies. */
    byte[] depth = new byte[2 * L_CODES + 1];

    private int lBuf;
    private int litBufSize;
    private int lastLit;
    private int dBuf;

    /** Bit length of the current block with the dynamic trees, and with the fixed trees. */
    int optLen;
    int staticLen;
    private int matches;
    private int lastEobLen;

    private short biBuf;
    private int biValid;

    PendingOutput() {
    }

    /**
     * Sets the stream up for compression at level 0 to 9 (-1: 6) with 2^|windowBits| bytes of
     * window; negative window bits give raw deflate data without the zlib wrapper.
     */
    final int init(ZStream z, int level, int windowBits) {
        int raw = 0;
        if (level == -1) {
            level = 6;
        }
        if (windowBits < 0) {
            raw = 1;
            windowBits = -windowBits;
        }
        if (windowBits < 9 || windowBits > 15 || level < 0 || level > 9) {
            return STREAM_ERROR;
        }
        z.pending = this;
        this.noHeader = raw;
        wBits = windowBits;
        wSize = 1 << wBits;
        wMask = wSize - 1;

        hashBits = MEM_LEVEL + 7;
        hashSize = 1 << hashBits;
        hashMask = hashSize - 1;
        hashShift = (hashBits + MIN_MATCH - 1) / MIN_MATCH;

        window = new byte[wSize * 2];
        prev = new short[wSize];
        head = new short[hashSize];

        litBufSize = 1 << (MEM_LEVEL + 6);

        // the pending bytes share their buffer with the distance and literal buffers
        pendingBuffer = new byte[litBufSize * 4];
        pendingBufferSize = litBufSize * 4;
        dBuf = litBufSize;
        lBuf = (1 + 2) * litBufSize;

        this.level = level;
        return reset(z);
    }

    private int reset(ZStream z) {
        z.totalIn = z.totalOut = 0;
        pendingCount = 0;
        pendingOut = 0;
        if (noHeader < 0) {
            noHeader = 0;
        }
        status = noHeader != 0 ? BUSY_STATE : INIT_STATE;
        z.adler = ZStream.updateAdler32(0, null, 0, 0);
        lastFlush = NO_FLUSH;
        initTrees();
        initMatcher();
        return OK;
    }

    /**
     * Frees the buffers; -3 if the stream was not finished.
     */
    final int end() {
        if (status != INIT_STATE && status != BUSY_STATE && status != FINISH_STATE) {
            return STREAM_ERROR;
        }
        pendingBuffer = null;
        head = null;
        prev = null;
        window = null;
        return status == BUSY_STATE ? DATA_ERROR : OK;
    }

    private void initMatcher() {
        windowSize = 2 * wSize;
        for (int i = 0; i < hashSize; i++) {
            head[i] = 0;
        }
        int[] config = CONFIG[level];
        goodMatch = config[0];
        maxLazyMatch = config[1];
        niceMatch = config[2];
        maxChainLength = config[3];

        strStart = 0;
        blockStart = 0;
        lookahead = 0;
        matchLength = prevLength = MIN_MATCH - 1;
        matchAvailable = 0;
        insH = 0;
    }

    private void initTrees() {
        lDesc.treeData = dynLtree;
        lDesc.staticTree = HuffmanTree.fixedLiteralTree;
        dDesc.treeData = dynDtree;
        dDesc.staticTree = HuffmanTree.fixedDistanceTree;
        blDesc.treeData = blTree;
        blDesc.staticTree = HuffmanTree.fixedBitLengthTree;

        biBuf = 0;
        biValid = 0;
        lastEobLen = 8;
        initBlock();
    }

    private void initBlock() {
        for (int i = 0; i < L_CODES; i++) {
            dynLtree[i * 2] = 0;
        }
        for (int i = 0; i < D_CODES; i++) {
            dynDtree[i * 2] = 0;
        }
        for (int i = 0; i < BL_CODES; i++) {
            blTree[i * 2] = 0;
        }
        dynLtree[END_BLOCK * 2] = 1;
        optLen = staticLen = 0;
        lastLit = matches = 0;
    }

    /**
     * Moves node k down the heap until both sons are larger (frequency, then depth).
     */
    final void pqDownHeap(short[] tree, int k) {
        int v = heap[k];
        int j = k << 1;
        while (j <= heapLen) {
            if (j < heapLen && smaller(tree, heap[j + 1], heap[j])) {
                j++;
            }
            if (smaller(tree, v, heap[j])) {
                break;
            }
            heap[k] = heap[j];
            k = j;
            j <<= 1;
        }
        heap[k] = v;
    }

    private boolean smaller(short[] tree, int n, int m) {
        short tn2 = tree[n * 2];
        short tm2 = tree[m * 2];
        return tn2 < tm2 || (tn2 == tm2 && depth[n] <= depth[m]);
    }

    /**
     * Counts the code lengths of a tree into blTree, with the repeat codes.
     */
    private void scanTree(short[] tree, int maxCode) {
        int prevlen = -1;
        int curlen;
        int nextlen = tree[1];
        int count = 0;
        int maxCount = 7;
        int minCount = 4;

        if (nextlen == 0) {
            maxCount = 138;
            minCount = 3;
        }
        tree[(maxCode + 1) * 2 + 1] = (short) 0xffff; // guard

        for (int n = 0; n <= maxCode; n++) {
            curlen = nextlen;
            nextlen = tree[(n + 1) * 2 + 1];
            if (++count < maxCount && curlen == nextlen) {
                continue;
            } else if (count < minCount) {
                blTree[curlen * 2] += count;
            } else if (curlen != 0) {
                if (curlen != prevlen) {
                    blTree[curlen * 2]++;
                }
                blTree[REP_3_6 * 2]++;
            } else if (count <= 10) {
                blTree[REPZ_3_10 * 2]++;
            } else {
                blTree[REPZ_11_138 * 2]++;
            }
            count = 0;
            prevlen = curlen;
            if (nextlen == 0) {
                maxCount = 138;
                minCount = 3;
            } else if (curlen == nextlen) {
                maxCount = 6;
                minCount = 3;
            } else {
                maxCount = 7;
                minCount = 4;
            }
        }
    }

    /**
     * Builds the tree of the code lengths; returns the index of the last length code to send.
     */
    private int buildBlTree() {
        int maxBlIndex;

        scanTree(dynLtree, lDesc.maxCode);
        scanTree(dynDtree, dDesc.maxCode);
        blDesc.buildTree(this);

        for (maxBlIndex = BL_CODES - 1; maxBlIndex >= 3; maxBlIndex--) {
            if (blTree[HuffmanTree.literalLookup[maxBlIndex] * 2 + 1] != 0) {
                break;
            }
        }
        // 3 bits per length code, plus the 5, 5 and 4 bit counts
        optLen += 3 * (maxBlIndex + 1) + 5 + 5 + 4;
        return maxBlIndex;
    }

    private void sendAllTrees(int lcodes, int dcodes, int blcodes) {
        sendBits(lcodes - 257, 5);
        sendBits(dcodes - 1, 5);
        sendBits(blcodes - 4, 4);
        for (int rank = 0; rank < blcodes; rank++) {
            sendBits(blTree[HuffmanTree.literalLookup[rank] * 2 + 1], 3);
        }
        sendTree(dynLtree, lcodes - 1);
        sendTree(dynDtree, dcodes - 1);
    }

    private void sendTree(short[] tree, int maxCode) {
        int prevlen = -1;
        int curlen;
        int nextlen = tree[1];
        int count = 0;
        int maxCount = 7;
        int minCount = 4;

        if (nextlen == 0) {
            maxCount = 138;
            minCount = 3;
        }

        for (int n = 0; n <= maxCode; n++) {
            curlen = nextlen;
            nextlen = tree[(n + 1) * 2 + 1];
            if (++count < maxCount && curlen == nextlen) {
                continue;
            } else if (count < minCount) {
                do {
                    sendCode(curlen, blTree);
                } while (--count != 0);
            } else if (curlen != 0) {
                if (curlen != prevlen) {
                    sendCode(curlen, blTree);
                    count--;
                }
                sendCode(REP_3_6, blTree);
                sendBits(count - 3, 2);
            } else if (count <= 10) {
                sendCode(REPZ_3_10, blTree);
                sendBits(count - 3, 3);
            } else {
                sendCode(REPZ_11_138, blTree);
                sendBits(count - 11, 7);
            }
            count = 0;
            prevlen = curlen;
            if (nextlen == 0) {
                maxCount = 138;
                minCount = 3;
            } else if (curlen == nextlen) {
                maxCount = 6;
                minCount = 3;
            } else {
                maxCount = 7;
                minCount = 4;
            }
        }
    }

    private void putBytes(byte[] p, int start, int len) {
        System.arraycopy(p, start, pendingBuffer, pendingCount, len);
        pendingCount += len;
    }

    private void putByte(byte c) {
        pendingBuffer[pendingCount++] = c;
    }

    private void putShort(int w) {
        putByte((byte) w);
        putByte((byte) (w >>> 8));
    }

    private void putShortMSB(int b) {
        putByte((byte) (b >> 8));
        putByte((byte) b);
    }

    private void sendCode(int c, short[] tree) {
        int c2 = c * 2;
        sendBits(tree[c2] & 0xffff, tree[c2 + 1] & 0xffff);
    }

    /**
     * Adds length bits of value to the bit buffer, least significant first.
     */
    private void sendBits(int value, int length) {
        if (biValid > BUF_SIZE - length) {
            biBuf |= (short) ((value << biValid) & 0xffff);
            putShort(biBuf);
            biBuf = (short) (value >>> (BUF_SIZE - biValid));
            biValid += length - BUF_SIZE;
        } else {
            biBuf |= (short) ((value << biValid) & 0xffff);
            biValid += length;
        }
    }

    /**
     * Sends an empty fixed-code block so the inflater gets the bits of the last block.
     */
    private void trAlign() {
        sendBits(STATIC_TREES << 1, 3);
        sendCode(END_BLOCK, HuffmanTree.fixedLiteralLengths);
        biFlush();
        // a second empty block when the last one left less than 9 bits of lookahead
        if (1 + lastEobLen + 10 - biValid < 9) {
            sendBits(STATIC_TREES << 1, 3);
            sendCode(END_BLOCK, HuffmanTree.fixedLiteralLengths);
            biFlush();
        }
        lastEobLen = 7;
    }

    /**
     * Records a literal (dist 0) or a match; true when the block should be flushed.
     */
    private boolean trTally(int dist, int lc) {
        pendingBuffer[dBuf + lastLit * 2] = (byte) (dist >>> 8);
        pendingBuffer[dBuf + lastLit * 2 + 1] = (byte) dist;
        pendingBuffer[lBuf + lastLit] = (byte) lc;
        lastLit++;

        if (dist == 0) {
            dynLtree[lc * 2]++;
        } else {
            matches++;
            dist--; // match distance - 1
            dynLtree[(HuffmanTree.bitLookup[lc] + LITERALS + 1) * 2]++;
            dynDtree[HuffmanTree.distanceCode(dist) * 2]++;
        }

        if ((lastLit & 0x1fff) == 0 && level > 2) {
            // end the block early when it compresses well enough
            int outLength = lastLit * 8;
            int inLength = strStart - blockStart;
            for (int dcode = 0; dcode < D_CODES; dcode++) {
                outLength += (int) (dynDtree[dcode * 2] * (5L + HuffmanTree.distanceCodes[dcode]));
            }
            outLength >>>= 3;
            if (matches < lastLit / 2 && outLength < inLength / 2) {
                return true;
            }
        }
        return lastLit == litBufSize - 1;
    }

    /**
     * Sends the recorded literals and matches with the given trees.
     */
    private void compressBlock(short[] ltree, short[] dtree) {
        int dist;
        int lc;
        int lx = 0;
        int code;
        int extra;

        if (lastLit != 0) {
            do {
                dist = ((pendingBuffer[dBuf + lx * 2] << 8) & 0xff00) | (pendingBuffer[dBuf + lx * 2 + 1] & 0xff);
                lc = pendingBuffer[lBuf + lx] & 0xff;
                lx++;

                if (dist == 0) {
                    sendCode(lc, ltree); // literal
                } else {
                    code = HuffmanTree.bitLookup[lc];
                    sendCode(code + LITERALS + 1, ltree); // length code
                    extra = HuffmanTree.lengthCodes[code];
                    if (extra != 0) {
                        lc -= HuffmanTree.lengthBase[code];
                        sendBits(lc, extra);
                    }
                    dist--;
                    code = HuffmanTree.distanceCode(dist);
                    sendCode(code, dtree); // distance code
                    extra = HuffmanTree.distanceCodes[code];
                    if (extra != 0) {
                        dist -= HuffmanTree.distanceBase[code];
                        sendBits(dist, extra);
                    }
                }
            } while (lx < lastLit);
        }

        sendCode(END_BLOCK, ltree);
        lastEobLen = ltree[END_BLOCK * 2 + 1];
    }

    private void biFlush() {
        if (biValid == 16) {
            putShort(biBuf);
            biBuf = 0;
            biValid = 0;
        } else if (biValid >= 8) {
            putByte((byte) biBuf);
            biBuf >>>= 8;
            biBuf &= 0xff;
            biValid -= 8;
        }
    }

    private void biWindup() {
        if (biValid > 8) {
            putShort(biBuf);
        } else if (biValid > 0) {
            putByte((byte) biBuf);
        }
        biBuf = 0;
        biValid = 0;
    }

    private void copyBlock(int buf, int len, boolean header) {
        biWindup();
        lastEobLen = 8;
        if (header) {
            putShort((short) len);
            putShort((short) ~len);
        }
        putBytes(window, buf, len);
    }

    private void flushBlockOnly(boolean eof) {
        trFlushBlock(blockStart >= 0 ? blockStart : -1, strStart - blockStart, eof);
        blockStart = strStart;
        strm.flushOutput();
    }

    private void trStoredBlock(int buf, int storedLen, boolean eof) {
        sendBits((STORED_BLOCK << 1) + (eof ? 1 : 0), 3);
        copyBlock(buf, storedLen, true);
    }

    /**
     * Ends the current block as stored, fixed-code or dynamic-code block, whichever is shortest.
     */
    private void trFlushBlock(int buf, int storedLen, boolean eof) {
        int optLenb;
        int staticLenb;
        int maxBlIndex = 0;

        if (level > 0) {
            lDesc.buildTree(this);
            dDesc.buildTree(this);
            maxBlIndex = buildBlTree();
            optLenb = (optLen + 3 + 7) >>> 3;
            staticLenb = (staticLen + 3 + 7) >>> 3;
            if (staticLenb <= optLenb) {
                optLenb = staticLenb;
            }
        } else {
            optLenb = staticLenb = storedLen + 5;
        }

        if (storedLen + 4 <= optLenb && buf != -1) {
            trStoredBlock(buf, storedLen, eof);
        } else if (staticLenb == optLenb) {
            sendBits((STATIC_TREES << 1) + (eof ? 1 : 0), 3);
            compressBlock(HuffmanTree.fixedLiteralLengths, HuffmanTree.fixedDistanceLengths);
        } else {
            sendBits((DYN_TREES << 1) + (eof ? 1 : 0), 3);
            sendAllTrees(lDesc.maxCode + 1, dDesc.maxCode + 1, maxBlIndex + 1);
            compressBlock(dynLtree, dynDtree);
        }

        initBlock();
        if (eof) {
            biWindup();
        }
    }

    /**
     * Reads input into the window when the lookahead is short, sliding the window down by wSize
     * when it is full.
     */
    private void fillWindow() {
        int n;
        int m;
        int p;
        int more;

        do {
            more = windowSize - lookahead - strStart;

            if (more == 0 && strStart == 0 && lookahead == 0) {
                more = wSize;
            } else if (more == -1) {
                more--;
            } else if (strStart >= wSize + wSize - MIN_LOOKAHEAD) {
                System.arraycopy(window, wSize, window, 0, wSize);
                matchStart -= wSize;
                strStart -= wSize;
                blockStart -= wSize;

                n = hashSize;
                p = n;
                do {
                    m = head[--p] & 0xffff;
                    head[p] = m >= wSize ? (short) (m - wSize) : 0;
                } while (--n != 0);

                n = wSize;
                p = n;
                do {
                    m = prev[--p] & 0xffff;
                    prev[p] = m >= wSize ? (short) (m - wSize) : 0;
                } while (--n != 0);
                more += wSize;
            }

            if (strm.availIn == 0) {
                return;
            }

            n = readInput(window, strStart + lookahead, more);
            lookahead += n;

            if (lookahead >= MIN_MATCH) {
                insH = window[strStart] & 0xff;
                insH = ((insH << hashShift) ^ (window[strStart + 1] & 0xff)) & hashMask;
            }
        } while (lookahead < MIN_LOOKAHEAD && strm.availIn != 0);
    }

    /**
     * Takes up to size input bytes into buf, summing them into the Adler-32 of the stream.
     */
    private int readInput(byte[] buf, int start, int size) {
        int len = strm.availIn;
        if (len > size) {
            len = size;
        }
        if (len == 0) {
            return 0;
        }
        strm.availIn -= len;
        if (noHeader == 0) {
            strm.adler = ZStream.updateAdler32(strm.adler, strm.input, strm.inputPos, len);
        }
        System.arraycopy(strm.input, strm.inputPos, buf, start, len);
        strm.inputPos += len;
        strm.totalIn += len;
        return len;
    }

    /**
     * Level 0: copies the input into stored blocks.
     */
    private int deflateStored(int flush) {
        int maxBlockSize = 0xffff;
        int maxStart;

        if (maxBlockSize > pendingBufferSize - 5) {
            maxBlockSize = pendingBufferSize - 5;
        }

        while (true) {
            if (lookahead <= 1) {
                fillWindow();
                if (lookahead == 0 && flush == NO_FLUSH) {
                    return NEED_MORE;
                }
                if (lookahead == 0) {
                    break;
                }
            }

            strStart += lookahead;
            lookahead = 0;

            maxStart = blockStart + maxBlockSize;
            if (strStart == 0 || strStart >= maxStart) {
                lookahead = strStart - maxStart;
                strStart = maxStart;
                flushBlockOnly(false);
                if (strm.availOut == 0) {
                    return NEED_MORE;
                }
            }

            if (strStart - blockStart >= wSize - MIN_LOOKAHEAD) {
                flushBlockOnly(false);
                if (strm.availOut == 0) {
                    return NEED_MORE;
                }
            }
        }

        flushBlockOnly(flush == FINISH);
        if (strm.availOut == 0) {
            return flush == FINISH ? FINISH_STARTED : NEED_MORE;
        }
        return flush == FINISH ? FINISH_DONE : BLOCK_DONE;
    }

    private void insertString() {
        insH = ((insH << hashShift) ^ (window[strStart + (MIN_MATCH - 1)] & 0xff)) & hashMask;
        prev[strStart & wMask] = head[insH];
        head[insH] = (short) strStart;
    }

    /**
     * Levels 1 to 3: takes the longest match at once, without lazy evaluation.
     */
    private int deflateFast(int flush) {
        int hashHead = 0;
        boolean bflush;

        while (true) {
            if (lookahead < MIN_LOOKAHEAD) {
                fillWindow();
                if (lookahead < MIN_LOOKAHEAD && flush == NO_FLUSH) {
                    return NEED_MORE;
                }
                if (lookahead == 0) {
                    break;
                }
            }

            if (lookahead >= MIN_MATCH) {
                insH = ((insH << hashShift) ^ (window[strStart + (MIN_MATCH - 1)] & 0xff)) & hashMask;
                hashHead = head[insH] & 0xffff;
                prev[strStart & wMask] = head[insH];
                head[insH] = (short) strStart;
            }

            if (hashHead != 0 && ((strStart - hashHead) & 0xffff) <= wSize - MIN_LOOKAHEAD) {
                matchLength = longestMatch(hashHead);
            }
            if (matchLength >= MIN_MATCH) {
                bflush = trTally(strStart - matchStart, matchLength - MIN_MATCH);
                lookahead -= matchLength;

                if (matchLength <= maxLazyMatch && lookahead >= MIN_MATCH) {
                    // insert the matched strings into the hash table too
                    matchLength--;
                    do {
                        strStart++;
                        insertString();
                    } while (--matchLength != 0);
                    strStart++;
                } else {
                    strStart += matchLength;
                    matchLength = 0;
                    insH = window[strStart] & 0xff;
                    insH = ((insH << hashShift) ^ (window[strStart + 1] & 0xff)) & hashMask;
                }
            } else {
                bflush = trTally(0, window[strStart] & 0xff);
                lookahead--;
                strStart++;
            }
            if (bflush) {
                flushBlockOnly(false);
                if (strm.availOut == 0) {
                    return NEED_MORE;
                }
            }
        }

        flushBlockOnly(flush == FINISH);
        if (strm.availOut == 0) {
            return flush == FINISH ? FINISH_STARTED : NEED_MORE;
        }
        return flush == FINISH ? FINISH_DONE : BLOCK_DONE;
    }

    /**
     * Levels 4 to 9: a match is only taken when the next position has no better one.
     */
    private int deflateSlow(int flush) {
        int hashHead = 0;
        boolean bflush;

        while (true) {
            if (lookahead < MIN_LOOKAHEAD) {
                fillWindow();
                if (lookahead < MIN_LOOKAHEAD && flush == NO_FLUSH) {
                    return NEED_MORE;
                }
                if (lookahead == 0) {
                    break;
                }
            }

            if (lookahead >= MIN_MATCH) {
                insH = ((insH << hashShift) ^ (window[strStart + (MIN_MATCH - 1)] & 0xff)) & hashMask;
                hashHead = head[insH] & 0xffff;
                prev[strStart & wMask] = head[insH];
                head[insH] = (short) strStart;
            }

            prevLength = matchLength;
            prevMatch = matchStart;
            matchLength = MIN_MATCH - 1;

            if (hashHead != 0 && prevLength < maxLazyMatch
                    && ((strStart - hashHead) & 0xffff) <= wSize - MIN_LOOKAHEAD) {
                matchLength = longestMatch(hashHead);
                // a 3-byte match far away costs more than its literals
                if (matchLength == MIN_MATCH && strStart - matchStart > 4096) {
                    matchLength = MIN_MATCH - 1;
                }
            }

            if (prevLength >= MIN_MATCH && matchLength <= prevLength) {
                int maxInsert = strStart + lookahead - MIN_MATCH;

                bflush = trTally(strStart - 1 - prevMatch, prevLength - MIN_MATCH);

                lookahead -= prevLength - 1;
                prevLength -= 2;
                do {
                    if (++strStart <= maxInsert) {
                        insertString();
                    }
                } while (--prevLength != 0);
                matchAvailable = 0;
                matchLength = MIN_MATCH - 1;
                strStart++;

                if (bflush) {
                    flushBlockOnly(false);
                    if (strm.availOut == 0) {
                        return NEED_MORE;
                    }
                }
            } else if (matchAvailable != 0) {
                bflush = trTally(0, window[strStart - 1] & 0xff);
                if (bflush) {
                    flushBlockOnly(false);
                }
                strStart++;
                lookahead--;
                if (strm.availOut == 0) {
                    return NEED_MORE;
                }
            } else {
                matchAvailable = 1;
                strStart++;
                lookahead--;
            }
        }

        if (matchAvailable != 0) {
            trTally(0, window[strStart - 1] & 0xff);
            matchAvailable = 0;
        }
        flushBlockOnly(flush == FINISH);

        if (strm.availOut == 0) {
            return flush == FINISH ? FINISH_STARTED : NEED_MORE;
        }
        return flush == FINISH ? FINISH_DONE : BLOCK_DONE;
    }

    /**
     * Follows the hash chain from curMatch; returns the best match length and sets matchStart.
     */
    private int longestMatch(int curMatch) {
        int chainLength = maxChainLength;
        int scan = strStart;
        int match;
        int len;
        int bestLen = prevLength;
        int limit = strStart > (wSize - MIN_LOOKAHEAD) ? strStart - (wSize - MIN_LOOKAHEAD) : 0;
        int nice = niceMatch;
        int strend = strStart + MAX_MATCH;
        byte scanEnd1 = window[scan + bestLen - 1];
        byte scanEnd = window[scan + bestLen];

        if (prevLength >= goodMatch) {
            chainLength >>= 2;
        }
        if (nice > lookahead) {
            nice = lookahead;
        }

        do {
            match = curMatch;

            if (window[match + bestLen] != scanEnd || window[match + bestLen - 1] != scanEnd1
                    || window[match] != window[scan] || window[++match] != window[scan + 1]) {
                continue;
            }

            scan += 2;
            match++;

            while (window[++scan] == window[++match] && window[++scan] == window[++match]
                    && window[++scan] == window[++match] && window[++scan] == window[++match]
                    && window[++scan] == window[++match] && window[++scan] == window[++match]
                    && window[++scan] == window[++match] && window[++scan] == window[++match]
                    && scan < strend) {
            }

            len = MAX_MATCH - (strend - scan);
            scan = strend - MAX_MATCH;

            if (len > bestLen) {
                matchStart = curMatch;
                bestLen = len;
                if (len >= nice) {
                    break;
                }
                scanEnd1 = window[scan + bestLen - 1];
                scanEnd = window[scan + bestLen];
            }
        } while ((curMatch = prev[curMatch & wMask] & 0xffff) > limit && --chainLength != 0);

        if (bestLen <= lookahead) {
            return bestLen;
        }
        return lookahead;
    }

    /**
     * Compresses what input the stream holds into its output. flush 0 keeps data back for better
     * compression, 4 finishes the stream. Returns 0, 1 (finished), -2 or -5 (no progress).
     */
    final int deflate(ZStream z, int flush) {
        int oldFlush;

        if (flush > FINISH || flush < 0) {
            return STREAM_ERROR;
        }
        if (z.outBuffer == null || (z.input == null && z.availIn != 0)
                || (status == FINISH_STATE && flush != FINISH)) {
            return STREAM_ERROR;
        }
        if (z.availOut == 0) {
            return BUF_ERROR;
        }

        strm = z;
        oldFlush = lastFlush;
        lastFlush = flush;

        // zlib header
        if (status == INIT_STATE) {
            int header = (DEFLATED + ((wBits - 8) << 4)) << 8;
            int levelFlags = ((level - 1) & 0xff) >> 1;

            if (levelFlags > 3) {
                levelFlags = 3;
            }
            header |= levelFlags << 6;
            if (strStart != 0) {
                header |= PRESET_DICT;
            }
            header += 31 - (header % 31);

            status = BUSY_STATE;
            putShortMSB(header);

            z.adler = ZStream.updateAdler32(0, null, 0, 0);
        }

        if (pendingCount != 0) {
            z.flushOutput();
            if (z.availOut == 0) {
                // called again with more room; that is not an error then
                lastFlush = -1;
                return OK;
            }
        } else if (z.availIn == 0 && flush <= oldFlush && flush != FINISH) {
            return BUF_ERROR;
        }

        // no more input after the first FINISH
        if (status == FINISH_STATE && z.availIn != 0) {
            return BUF_ERROR;
        }

        if (z.availIn != 0 || lookahead != 0 || (flush != NO_FLUSH && status != FINISH_STATE)) {
            int bstate;
            switch (CONFIG[level][4]) {
                case STORED:
                    bstate = deflateStored(flush);
                    break;
                case FAST:
                    bstate = deflateFast(flush);
                    break;
                default:
                    bstate = deflateSlow(flush);
                    break;
            }

            if (bstate == FINISH_STARTED || bstate == FINISH_DONE) {
                status = FINISH_STATE;
            }
            if (bstate == NEED_MORE || bstate == FINISH_STARTED) {
                if (z.availOut == 0) {
                    lastFlush = -1;
                }
                return OK;
            }

            if (bstate == BLOCK_DONE) {
                if (flush == PARTIAL_FLUSH) {
                    trAlign();
                } else {
                    // an empty stored block marks a sync point
                    trStoredBlock(0, 0, false);
                    if (flush == FULL_FLUSH) {
                        for (int i = 0; i < hashSize; i++) {
                            head[i] = 0;
                        }
                    }
                }
                z.flushOutput();
                if (z.availOut == 0) {
                    lastFlush = -1;
                    return OK;
                }
            }
        }

        if (flush != FINISH) {
            return OK;
        }
        if (noHeader != 0) {
            return STREAM_END;
        }

        // zlib trailer: the Adler-32 of the input
        putShortMSB((int) (z.adler >>> 16));
        putShortMSB((int) (z.adler & 0xffff));
        z.flushOutput();

        // the trailer is written once only
        noHeader = -1;
        return pendingCount != 0 ? OK : STREAM_END;
    }
}
