/*
 * Decodes a wrapped deflate stream as a resumable state machine. init checks the window size,
 * builds the block decoder and picks the start mode. inflate then consumes input one byte at a
 * time through header, dictionary-id, block and trailer modes, and end releases the block decoder.
 * The current mode, first header byte and partly read checksum live on this object, so a call that
 * runs out of input returns and the next call resumes at the same byte. inflate reaches this
 * object only through zstream.state, so init must first have run on that same object.
 */
package unnamed;

final class InflateState {
    /**
     * One-element array handed to codes.reset when the blocks finish; its first slot is what mode
     * 11 compares the trailer against.
     */
    private long[] expectedChecksum = new long[1];
    private int noHeader;
    private int windowBits;
    private InflateCodes codes;
    /**
     * Current step of inflate, kept between calls. 12 is the finished state and 13 the error state
     * that every failed check jumps to.
     */
    private int mode;
    /**
     * First header byte, kept so mode 1 can check it together with the second byte.
     */
    private int lastByte;
    /**
     * Big-endian accumulator for the four-byte dictionary id or trailer, filled one byte per mode.
     */
    private long checksum;

    static {
        byte[] mark = {0, 0, -1, -1};
    }

    /**
     * Frees the block decoder at most once; later calls find codes null and just return 0.
     */
    final int end(ZStream zStream) {
        if (codes != null) {
            codes.free(zStream);
        }
        codes = null;
        return 0;
    }

    // Walks the zlib wrapper: header, optional preset dictionary id, compressed blocks, then the Adler-32 trailer
    static int inflate(ZStream zstream, int flush) {
        int flags;
        int i = -5;
        // i starts at -5 and is returned if no byte is available at all. Once a byte is consumed,
        // i becomes okResult, so with flush 4 running dry partway through the header still reports
        // -5 rather than 0.
        int okResult = flush == 4 ? -5 : 0;
        if (zstream != null && zstream.state != null && zstream.input != null) {
            for (; ; ) {
                switch (zstream.state.mode) {
                    case 0:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        zstream.state.lastByte = zstream.input[zstream.inputPos++];
                        // The low nibble must be 8, and the high nibble plus 8 gives a window size
                        // that may not exceed windowBits; e.g. 0x78 gives method 8 and 7 + 8 = 15.
                        if ((zstream.state.lastByte & 0xF) != 8) {
                            zstream.state.mode = 13;
                            continue;
                        }
                        if ((zstream.state.lastByte >> 4) + 8 > zstream.state.windowBits) {
                            zstream.state.mode = 13;
                            continue;
                        }
                        zstream.state.mode = 1;
                    case 1:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        flags = zstream.input[zstream.inputPos++] & 0xFF;
                        // The two header bytes, read as a 16-bit number, must be a multiple of 31:
                        // 0x78 0x9C gives 30876 = 31 × 996.
                        if (((zstream.state.lastByte << 8) + flags) % 31 != 0) {
                            zstream.state.mode = 13;
                            continue;
                        }
                        // Without bit 0x20 there is no dictionary id, and decoding goes straight
                        // to the blocks.
                        if ((flags & 0x20) == 0) {
                            zstream.state.mode = 7;
                            continue;
                        }
                        zstream.state.mode = 2;
                    case 2:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        // The long mask keeps the top byte unsigned: byte 0x9C shifted by 24 is a
                        // negative int, and & 0xFF000000L turns it into 2617245696.
                        zstream.state.checksum = ((zstream.input[zstream.inputPos++] & 0xFF) << 24) & 0xFF000000L;
                        zstream.state.mode = 3;
                    case 3:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        zstream.state.checksum += ((zstream.input[zstream.inputPos++] & 0xFF) << 16) & 16711680;
                        zstream.state.mode = 4;
                    case 4:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        zstream.state.checksum += ((zstream.input[zstream.inputPos++] & 0xFF) << 8) & 65280;
                        zstream.state.mode = 5;
                        // This is a break, not a fall-through; the loop re-enters the switch at
                        // mode 5.
                        break;
                    case 5:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        zstream.availIn--;
                        zstream.totalIn++;
                        zstream.state.checksum += zstream.input[zstream.inputPos++] & 255;
                        // The dictionary id is published on zstream.adler, and the call returns 2
                        // at once without reading further.
                        zstream.adler = zstream.state.checksum;
                        zstream.state.mode = 6;
                        return 2;
                    case 6:
                        // Reached on the call after the dictionary id; it moves to the error mode
                        // and reports -2.
                        zstream.state.mode = 13;
                        return -2;
                    case 7:
                        // codes.proceed drives the block phase. -3 sends decoding to the error
                        // mode and 0 is mapped to okResult. Any result other than 1 is returned
                        // with the mode unchanged, so the next call resumes here.
                        i = zstream.state.codes.proceed(zstream, i);
                        if (i == -3) {
                            zstream.state.mode = 13;
                            continue;
                        }
                        if (i == 0) {
                            i = okResult;
                        }
                        if (i != 1) {
                            return i;
                        }
                        i = okResult;
                        // A result of 1 means the blocks are done. The array passed to reset is
                        // what the trailer is checked against, and raw streams skip the trailer.
                        zstream.state.codes.reset(zstream, zstream.state.expectedChecksum);
                        if (zstream.state.noHeader != 0) {
                            zstream.state.mode = 12;
                            continue;
                        }
                        zstream.state.mode = 8;
                    case 8:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        zstream.state.checksum = ((zstream.input[zstream.inputPos++] & 0xFF) << 24) & 0xFF000000L;
                        zstream.state.mode = 9;
                    case 9:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        zstream.state.checksum += ((zstream.input[zstream.inputPos++] & 0xFF) << 16) & 16711680;
                        zstream.state.mode = 10;
                    case 10:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        zstream.state.checksum += ((zstream.input[zstream.inputPos++] & 0xFF) << 8) & 65280;
                        zstream.state.mode = 11;
                    case 11:
                        if (zstream.availIn == 0) {
                            return i;
                        }
                        i = okResult;
                        zstream.availIn--;
                        zstream.totalIn++;
                        zstream.state.checksum += zstream.input[zstream.inputPos++] & 255;
                        // Only the low 32 bits are compared, as both sides are cast to int.
                        if ((int) zstream.state.expectedChecksum[0] != (int) zstream.state.checksum) {
                            zstream.state.mode = 13;
                            continue;
                        }
                        zstream.state.mode = 12;
                    case 12:
                        return 1;
                    case 13:
                        return -3;
                    default:
                        return -2;
                }
            }
        }
        return -2;
    }

    final int init(ZStream zstream, int i) {
        codes = null;
        noHeader = 0;
        // A negative argument asks for a raw stream with no header or trailer; e.g. -15 means
        // window bits 15 and noHeader 1.
        if (i < 0) {
            i = -i;
            this.noHeader = 1;
        }
        // Window bits outside 8..15 release any block decoder and return -2.
        if (i < 8 || i > 15) {
            end(zstream);
            return -2;
        } else {
            windowBits = i;
            // This step reads and writes zstream.state, so zstream.state must be this object. The
            // window is 1 << i bytes (32768 for 15), and raw streams pass null in place of this.
            zstream.state.codes = new InflateCodes(zstream, zstream.state.noHeader != 0 ? null : this, 1 << i);
            ZStream stream = zstream;
            if (stream != null && stream.state != null) {
                stream.totalOut = 0;
                stream.totalIn = 0;
                // Raw streams start directly in block mode 7 and wrapped ones at header mode 0;
                // both totals are reset for the new stream.
                stream.state.mode = stream.state.noHeader != 0 ? 7 : 0;
                stream.state.codes.reset(stream, null);
            }
            return 0;
        }
    }
}
