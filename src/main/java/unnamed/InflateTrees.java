/*
 * Builds Huffman decoding tables for a deflate-style inflater from arrays of code lengths.
 * buildCodeTable counts the codes of each length and checks that they form a valid prefix code. It
 * then sorts the symbols by length and fills multi-level lookup tables of three-int entries into a
 * caller-supplied array. Each table level covers up to a chosen number of bits. inflateCodeLengths
 * and inflateDynamicTrees call reset before each build so the shared work arrays start zeroed, and
 * map the builder's results to 0 or -3. inflateFixedTrees hands back static tables.
 */
package unnamed;

final class InflateTrees {
    /**
     * Loaded once at class initialisation; inflateFixedTrees hands out the first two unchanged.
     */
    private static int[] fixedLiteralBits = DateUtils.readIntArray(4554, 1536, 9);
    private static int[] fixedLiteralValues = DateUtils.readIntArray(285, 96, 15);
    private static int[] fixedDistanceBits = DateUtils.readIntArray(583, 31, 9);
    private static int[] fixedDistanceValues = DateUtils.readIntArray(2298, 31, 7);
    private static int[] fixedLengthExtraBits = DateUtils.readIntArray(3456, 30, 15);
    private static int[] fixedDistanceExtraBits = DateUtils.readIntArray(4123, 30, 4);
    /**
     * Single cell that counts the table entries used so far in the destination array; it is passed
     * in as tableOffsetOut.
     */
    private int[] workCounts = null;
    /**
     * Receives the symbols sorted by code length; it is passed in as tableStartOut.
     */
    private int[] workValues = null;
    /**
     * Number of codes of each length from 0 to 15.
     */
    private int[] bitLengthCounts = null;
    /**
     * Scratch space for the three ints of one table entry: flags, bits used, and a value or link
     * offset.
     */
    private int[] extraBits = null;
    /**
     * Start, in entries, of the table open at each level.
     */
    private int[] tableOffsets = null;
    /**
     * Serves first as the next free slot per length while symbols are sorted, then as the code
     * prefix of the table open at each level.
     */
    private int[] tableStarts = null;

    /**
     * Returns 0 on success, -3 when the lengths oversubscribe or the tables would pass 1440
     * entries, and -5 for an incomplete code. bitLengthOut[0] carries the requested lookup bits in
     * and the bits actually used out. tableOut[0] receives the top table's offset. Symbols below
     * simpleCount are stored as plain values; the others index simpleBits and simpleLens.
     */
    private int buildCodeTable(int[] codeLengths, int offset, int numCodes, int simpleCount, int[] simpleLens,
                               int[] simpleBits, int[] tableOut, int[] bitLengthOut, int[] destTable, int[] tableOffsetOut,
                               int[] tableStartOut) {
        // Count the codes of each bit length
        int idx = 0;
        int nLengths = numCodes;
        do {
            bitLengthCounts[codeLengths[offset + idx]]++;
            idx++;
        } while (--nLengths != 0);

        // When every length is zero there are no codes: the top table is -1, it uses 0 bits, and
        // the call succeeds.
        if (bitLengthCounts[0] == numCodes) {
            tableOut[0] = -1;
            bitLengthOut[0] = 0;
            return 0;
        }

        // The requested width is clamped between the shortest and longest lengths in use; for
        // example, a request of 9 with lengths 3 to 7 gives 7.
        int threshold = bitLengthOut[0];
        int min;
        for (min = 1; min <= 15 && bitLengthCounts[min] == 0; ++min) {
        }

        int len = min;
        if (threshold < min) {
            threshold = min;
        }

        int tm;
        for (tm = 15; tm != 0 && bitLengthCounts[tm] == 0; --tm) {
        }

        int limit = tm;
        if (threshold > tm) {
            threshold = tm;
        }

        bitLengthOut[0] = threshold;

        // Adjust last length count to fill out codes, if needed
        int y = 1 << min;
        while (min < tm) {
            int rest;
            if ((rest = y - bitLengthCounts[min]) < 0) {
                return -3;
            }
            min++;
            y = rest << 1;
        }

        int l;
        if ((l = y - bitLengthCounts[tm]) < 0) {
            return -3;
        }

        // Free codes left over are counted under the longest length, so the fill loop covers every
        // slot with invalid entries; l stays nonzero to mark the code incomplete.
        bitLengthCounts[tm] += l;

        // Generate starting offsets into the value table for each length
        int sum = 0;
        // tableStarts[len] becomes the number of codes shorter than len, which is where len's
        // symbols begin in the sorted list.
        tableStarts[1] = 0;
        int lengthIdx = 1;
        int offset1 = 2;
        while (--tm != 0) {
            tableStarts[offset1] = sum += bitLengthCounts[lengthIdx];
            offset1++;
            lengthIdx++;
        }

        // Make a table of values in order of bit lengths
        int value = 0;
        int p = 0;
        do {
            int codeLength;
            if ((codeLength = codeLengths[offset + p]) != 0) {
                // The post-increment keeps symbols of equal length in ascending order.
                tableStartOut[tableStarts[codeLength]++] = value;
            }
            p++;
        } while (++value < numCodes);

        // After the sort, tableStarts[limit] has moved past every symbol, so it equals the number
        // of nonzero lengths.
        int valueCount = tableStarts[limit];

        // Generate the Huffman codes and the table entries for each of them
        int code = 0;
        tableStarts[0] = 0;
        int valueIdx = 0;
        int nextTableNo = -1;
        // nextStartBitNo is the bit where the open level begins; starting it at -threshold makes
        // the first pass open the top table at bit 0.
        int nextStartBitNo = -threshold;
        tableOffsets[0] = 0;
        int tableOffset = 0;
        int tableSize = 0;

        // Go through the bit lengths, starting with the shortest code
        for (; len <= limit; ++len) {
            for (int count = bitLengthCounts[len]; count-- != 0; ) {
                // Generate tables up to this length
                while (len > nextStartBitNo + threshold) {
                    ++nextTableNo;
                    nextStartBitNo += threshold;
                    int remaining;
                    int maxBits = (remaining = limit - nextStartBitNo) > threshold ? threshold : remaining;
                    int tableBits;
                    int entries;
                    // The table widens one bit at a time while the codes of the following lengths
                    // still cannot fill the doubled free space, stopping at maxBits.
                    if ((entries = 1 << (tableBits = len - nextStartBitNo)) > count + 1) {
                        int free = entries - (count + 1);
                        int xp = len;
                        if (tableBits < maxBits) {
                            int doubled;
                            for (; ++tableBits < maxBits && (doubled = free << 1) > bitLengthCounts[++xp];
                                 free = doubled - bitLengthCounts[xp]) {
                            }
                        }
                    }

                    tableSize = 1 << tableBits;
                    // 1440 entries is the cap across all tables built into destTable.
                    if (tableOffsetOut[0] + tableSize > 1440) {
                        return -3;
                    }

                    tableOffset = tableOffsetOut[0];
                    tableOffsets[nextTableNo] = tableOffset;
                    tableOffsetOut[0] += tableSize;
                    // A sub-table is linked from its parent's slot by an entry holding its width,
                    // the level width and the distance from that slot to the new table. Each entry
                    // takes three ints, hence the factor of 3.
                    if (nextTableNo != 0) {
                        tableStarts[nextTableNo] = code;
                        extraBits[0] = (byte) tableBits;
                        extraBits[1] = (byte) threshold;
                        int j = code >>> (nextStartBitNo - threshold);
                        extraBits[2] = tableOffset - tableOffsets[nextTableNo - 1] - j;
                        System.arraycopy(extraBits, 0, destTable, (tableOffsets[nextTableNo - 1] + j) * 3,
                            3);
                    } else {
                        tableOut[0] = tableOffset;
                    }
                }

                // Set up the table entry
                extraBits[1] = (byte) (len - nextStartBitNo);
                if (valueIdx >= valueCount) {
                    extraBits[0] = 192; // out of values—invalid code
                } else if (tableStartOut[valueIdx] < simpleCount) {
                    extraBits[0] = (byte) (tableStartOut[valueIdx] < 256 ? 0 : 96); // 256 is end-of-block
                    extraBits[2] = tableStartOut[valueIdx++]; // simple code is just the value
                } else {
                    // Symbols at or above simpleCount take their flags from simpleBits and their
                    // value from simpleLens, both indexed from simpleCount.
                    extraBits[0] = (byte) (simpleBits[tableStartOut[valueIdx] - simpleCount] + 16 + 64);
                    extraBits[2] = simpleLens[tableStartOut[valueIdx++] - simpleCount];
                }

                // Fill the code-like entries with the table entry
                int f = 1 << (len - nextStartBitNo);
                // The entry is copied to every slot whose low bits match the code, stepping by
                // 2^(len-start); for example, a 3-bit code in a 5-bit table fills 4 slots.
                for (int j = code >>> nextStartBitNo; j < tableSize; j += f) {
                    System.arraycopy(extraBits, 0, destTable, (tableOffset + j) * 3, 3);
                }

                // Backwards increment the code
                int mask = 1 << (len - 1);
                while ((code & mask) != 0) {
                    code ^= mask;
                    mask >>>= 1;
                }

                code ^= mask;
                // The code drops back to parent levels once its low bits no longer match the
                // prefix of the open table.
                mask = (1 << nextStartBitNo) - 1;
                while ((code & mask) != tableStarts[nextTableNo]) {
                    --nextTableNo;
                    nextStartBitNo -= threshold;
                    mask = (1 << nextStartBitNo) - 1;
                }
            }
        }

        // Return Z_BUF_ERROR if we were given an incomplete table
        return l != 0 && limit != 1 ? -5 : 0;
    }

    /**
     * Builds the table for 19 code-length codes, all stored as plain values. An incomplete set, or
     * a result of zero lookup bits, is reported as -3.
     */
    final int inflateCodeLengths(int[] bl, int[] bb, int[] tl, int[] b) {
        reset(19);
        workCounts[0] = 0;
        int r;
        if ((r = buildCodeTable(bl, 0, 19, 19, null, null, tl, bb, b, workCounts, workValues)) != -3
            && (r == -5 || bb[0] == 0)) {
            r = -3;
        }

        return r;
    }

    /**
     * Builds the literal/length table from the first nl lengths of c and then the distance table
     * from the next nd. Both go into b through the same workCounts offset, which is not reset in
     * between. Any failure becomes -3, and an empty distance table is allowed only when nl is at
     * most 257.
     */
    final int inflateDynamicTrees(int nl, int nd, int[] c, int[] bl, int[] bd, int[] tl, int[] td, int[] b) {
        reset(288);
        workCounts[0] = 0;
        int r;
        // Symbols from 257 up take their entries from the extra tables; a zero lookup width also
        // fails.
        if ((r = buildCodeTable(c, 0, nl, 257, fixedDistanceBits, fixedDistanceValues, tl, bl, b, workCounts, workValues)) != 0 || bl[0] == 0) {
            if (r != -3 && r != -4) {
                r = -3;
            }
            return r;
        } else {
            reset(288);
            // With simpleCount 0, every distance symbol takes its entry from the extra tables.
            if ((r = this.buildCodeTable(c, nl, nd, 0, fixedLengthExtraBits, fixedDistanceExtraBits, td, bd, b, this.workCounts, this.workValues)) == 0 && (bd[0] != 0 || nl <= 257)) {
                return 0;
            } else {
                if (r != -3) {
                    if (r == -5) {
                        r = -3;
                    } else if (r != -4) {
                        r = -3;
                    }
                }

                return r;
            }
        }
    }

    /**
     * Returns 9 and 5 lookup bits together with the static tables, without building anything.
     */
    static int inflateFixedTrees(int[] bl, int[] bd, int[][] tl, int[][] td) {
        bl[0] = 9;
        bd[0] = 5;
        tl[0] = fixedLiteralBits;
        td[0] = fixedLiteralValues;
        return 0;
    }

    /**
     * Allocates the scratch arrays on first use, grows workValues to size, and zeroes the
     * counters. Copying the freshly zeroed bitLengthCounts clears tableOffsets and tableStarts.
     */
    private void reset(int size) {
        if (this.workCounts == null) {
            this.workCounts = new int[1];
            this.workValues = new int[size];
            this.bitLengthCounts = new int[16];
            this.extraBits = new int[3];
            this.tableOffsets = new int[15];
            this.tableStarts = new int[16];
        }

        if (this.workValues.length < size) {
            this.workValues = new int[size];
        }

        int n;
        for (n = 0; n < size; ++n) {
            this.workValues[n] = 0;
        }

        for (n = 0; n < 16; ++n) {
            this.bitLengthCounts[n] = 0;
        }

        for (n = 0; n < 3; ++n) {
            this.extraBits[n] = 0;
        }

        System.arraycopy(this.bitLengthCounts, 0, this.tableOffsets, 0, 15);
        System.arraycopy(this.bitLengthCounts, 0, this.tableStarts, 0, 16);
    }
}
