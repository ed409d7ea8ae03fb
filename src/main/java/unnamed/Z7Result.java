package unnamed;

/**
 * A result code wrapping one int. Plain codes keep the top two bits clear and hold the group in
 * bits 16 and up and the code in the low 16 bits. Flagged codes also set bits 30 and 31.
 */
public final class Z7Result {

  /**
   * Value 0: plain, group 0.
   */
  public static final Z7Result NONE = new Z7Result(0x00000000);
  public static final Z7Result PlainGroup1Code1;
  public static final Z7Result PlainGroup1Code2;
  public static final Z7Result PlainGroup1Code3;
  public static final Z7Result PlainGroup1Code4;
  public static final Z7Result PlainGroup3Code2;
  public static final Z7Result FlaggedGroup1Code1;
  public static final Z7Result FlaggedGroup1Code2;
  public static final Z7Result FlaggedGroup1Code3;
  public static final Z7Result FlaggedGroup1Code4;
  public static final Z7Result FlaggedGroup1Code5;
  public static final Z7Result FlaggedGroup1Code7;
  public static final Z7Result FlaggedGroup1Code8;
  public static final Z7Result FlaggedGroup1Code9;
  /**
   * Not public; in this file only isSpecial reads it.
   */
  private static Z7Result FlaggedGroup1Code12;
  public static final Z7Result FlaggedGroup1Code17;
  public static final Z7Result FlaggedGroup1Code20;
  public static final Z7Result FlaggedGroup1Code22;
  public static final Z7Result FlaggedGroup1Code33;
  public static final Z7Result FlaggedGroup2Code1;
  public static final Z7Result FlaggedGroup2Code3;
  public static final Z7Result FlaggedGroup2Code4;
  public static final Z7Result FlaggedGroup2Code5;
  public static final Z7Result FlaggedGroup2Code6;
  public static final Z7Result FlaggedGroup3Code7;
  public static final Z7Result FlaggedGroup4Code7;
  public static final Z7Result FlaggedGroup4Code8;
  public static final Z7Result FlaggedGroup5Code2;
  public static final Z7Result FlaggedGroup5Code3;
  public static final Z7Result FlaggedGroup5Code4;
  public static final Z7Result FlaggedGroup5Code6;
  public static final Z7Result FlaggedGroup5Code65280;
  public static final Z7Result FlaggedGroup6Code1;
  public static final Z7Result FlaggedGroup6Code2;
  public static final Z7Result FlaggedGroup6Code3;
  public static final Z7Result FlaggedGroup6Code4;
  public static final Z7Result FlaggedGroup6Code5;
  public static final Z7Result FlaggedGroup7Code1;
  public static final Z7Result FlaggedGroup8Code4;
  public static final Z7Result FlaggedGroup8Code5;
  public static final Z7Result FlaggedGroup9Code1;
  public static final Z7Result FlaggedGroup9Code2;
  public static final Z7Result FlaggedGroup9Code3;
  public static final Z7Result FlaggedGroup9Code4;

  public static final Z7Result IGNORED;
  public static final Z7Result NO_EVENT;
  public static final Z7Result ALREADY_EXISTS;
  public static final Z7Result CANCELLED;
  public static final Z7Result NOT_READY;
  public static final Z7Result UNSUPPORTED_CODEC;
  public static final Z7Result ENCRYPTION_KEY_MISSING;

  int value;

  static {
    // Plain layout is group << 16 | code; (1 << 16) | 0x0001 is 0x00010001.
    PlainGroup1Code1 = new Z7Result((1 << 16) | 0x0001);
    PlainGroup1Code2 = new Z7Result((1 << 16) | 0x0002);
    PlainGroup1Code3 = new Z7Result((1 << 16) | 0x0003);
    PlainGroup1Code4 = new Z7Result((1 << 16) | 0x0004);
    IGNORED = new Z7Result((1 << 16) | 0x0005);
    NO_EVENT = new Z7Result((3 << 16) | 0x0001);
    PlainGroup3Code2 = new Z7Result((3 << 16) | 0x0002);

    //== - Group 1 - ==================================================================
    FlaggedGroup1Code1 = new Z7Result(encode(1, 0x01));
    FlaggedGroup1Code2 = new Z7Result(encode(1, 0x02));
    FlaggedGroup1Code3 = new Z7Result(encode(1, 0x03));
    FlaggedGroup1Code4 = new Z7Result(encode(1, 0x04));
    FlaggedGroup1Code5 = new Z7Result(encode(1, 0x05));
    ALREADY_EXISTS = new Z7Result(encode(1, 0x06));
    FlaggedGroup1Code7 = new Z7Result(encode(1, 0x07));
    FlaggedGroup1Code8 = new Z7Result(encode(1, 0x08));
    FlaggedGroup1Code9 = new Z7Result(encode(1, 0x09));
    CANCELLED = new Z7Result(encode(1, 0x0A));
    NOT_READY = new Z7Result(encode(1, 0x0B));
    FlaggedGroup1Code12 = new Z7Result(encode(1, 0x0C));
    new Z7Result(encode(1, 0x0D));
    new Z7Result(encode(1, 0x0E));
    new Z7Result(encode(1, 0x0F));
    new Z7Result(encode(1, 0x10));
    FlaggedGroup1Code17 = new Z7Result(encode(1, 0x11));
    new Z7Result(encode(1, 0x12));
    new Z7Result(encode(1, 0x13));
    FlaggedGroup1Code20 = new Z7Result(encode(1, 0x14));
    new Z7Result(encode(1, 0x15));
    FlaggedGroup1Code22 = new Z7Result(encode(1, 0x16));
    new Z7Result(encode(1, 0x17));
    new Z7Result(encode(1, 0x18));
    new Z7Result(encode(1, 0x19));
    new Z7Result(encode(1, 0x20));
    FlaggedGroup1Code33 = new Z7Result(encode(1, 0x21));

    //== - Group 2 - ==================================================================
    FlaggedGroup2Code1 = new Z7Result(encode(2, 0x0001));
    new Z7Result(encode(2, 0x0002));
    FlaggedGroup2Code3 = new Z7Result(encode(2, 0x0003));
    FlaggedGroup2Code4 = new Z7Result(encode(2, 0x0004));
    FlaggedGroup2Code5 = new Z7Result(encode(2, 0x0005));
    FlaggedGroup2Code6 = new Z7Result(encode(2, 0x0006));

    //== - Group 3 - ==================================================================
    new Z7Result(encode(3, 0x0001));
    new Z7Result(encode(3, 0x0002));
    new Z7Result(encode(3, 0x0003));
    new Z7Result(encode(3, 0x0004));
    new Z7Result(encode(3, 0x0005));
    new Z7Result(encode(3, 0x0006));
    FlaggedGroup3Code7 = new Z7Result(encode(3, 0x0007));

    //== - Group 4 - ==================================================================
    new Z7Result(encode(4, 0x0001));
    new Z7Result(encode(4, 0x0002));
    new Z7Result(encode(4, 0x0003));
    new Z7Result(encode(4, 0x0004));
    new Z7Result(encode(4, 0x0005));
    new Z7Result(encode(4, 0x0006));
    FlaggedGroup4Code7 = new Z7Result(encode(4, 0x0007));
    FlaggedGroup4Code8 = new Z7Result(encode(4, 0x0008));
    new Z7Result(encode(4, 0x0009));
    new Z7Result(encode(4, 0x000A));
    new Z7Result(encode(4, 0x000B));
    new Z7Result(encode(4, 0x000C));
    new Z7Result(encode(4, 0x000D));
    new Z7Result(encode(4, 0x000E));
    new Z7Result(encode(4, 0x000F));

    //== - Group 5 - ==================================================================
    new Z7Result(encode(5, 0x0001));
    FlaggedGroup5Code2 = new Z7Result(encode(5, 0x0002));
    FlaggedGroup5Code3 = new Z7Result(encode(5, 0x0003));
    FlaggedGroup5Code4 = new Z7Result(encode(5, 0x0004));
    FlaggedGroup5Code6 = new Z7Result(encode(5, 0x0006));
    FlaggedGroup5Code65280 = new Z7Result(encode(5, 0xff00));

    //== - Group 6 - ==================================================================
    FlaggedGroup6Code1 = new Z7Result(encode(6, 0x0001));
    FlaggedGroup6Code2 = new Z7Result(encode(6, 0x0002));
    FlaggedGroup6Code3 = new Z7Result(encode(6, 0x0003));
    FlaggedGroup6Code4 = new Z7Result(encode(6, 0x0004));
    FlaggedGroup6Code5 = new Z7Result(encode(6, 0x0005));

    //== - Group 7 - ==================================================================
    FlaggedGroup7Code1 = new Z7Result(encode(7, 0x0001));
    new Z7Result(encode(7, 0x0002));
    new Z7Result(encode(7, 0x0003));
    UNSUPPORTED_CODEC = new Z7Result(encode(7, 0x0101));
    ENCRYPTION_KEY_MISSING = new Z7Result(encode(7, 0x0102));
    new Z7Result(encode(7, 0x0103));
    new Z7Result(encode(7, 0x0104));
    new Z7Result(encode(7, 0x0105));
    new Z7Result(encode(7, 0x0106));
    new Z7Result(encode(7, 0x0107));
    new Z7Result(encode(7, 0x0108));
    new Z7Result(encode(7, 0x0109));
    new Z7Result(encode(7, 0x010A));
    new Z7Result(encode(7, 0x010B));

    //== - Group 8 - ==================================================================
    new Z7Result(encode(8, 0x0001));
    new Z7Result(encode(8, 0x0002));
    new Z7Result(encode(8, 0x0003));
    FlaggedGroup8Code4 = new Z7Result(encode(8, 0x0004));
    FlaggedGroup8Code5 = new Z7Result(encode(8, 0x0005));
    new Z7Result(encode(8, 0x0006));
    new Z7Result(encode(8, 0x0007));
    new Z7Result(encode(8, 0x0008));
    new Z7Result(encode(8, 0x0009));
    new Z7Result(encode(8, 0x000a));
    new Z7Result(encode(8, 0x000b));
    new Z7Result(encode(8, 0x000b));

    //== - Group 9 - ==================================================================
    FlaggedGroup9Code1 = new Z7Result(encode(9, 0x0001));
    FlaggedGroup9Code2 = new Z7Result(encode(9, 0x0002));
    FlaggedGroup9Code3 = new Z7Result(encode(9, 0x0003));
    FlaggedGroup9Code4 = new Z7Result(encode(9, 0x0004));

    //== - Group 10 - =================================================================
    new Z7Result(encode(10, 0x0001));
    new Z7Result(encode(10, 0x0002));

    //== - Group 11 - =================================================================
    new Z7Result(encode(11, 0x0001));
    new Z7Result(encode(11, 0x0002));
  }


  // The same codes under the names the callers use. Plain codes are no errors, flagged ones are.
  // Group 1 holds the general errors, group 5 the nacks of the relay with their reason byte,
  // groups 6 and 7 the link errors, group 9 the setting limits.
  public static final Z7Result NOT_HANDLED = PlainGroup1Code1;
  public static final Z7Result IN_PROGRESS = PlainGroup1Code2;
  public static final Z7Result PARTIAL_SUCCESS = PlainGroup1Code3;
  public static final Z7Result PENDING = PlainGroup1Code4;
  public static final Z7Result RETRY = PlainGroup3Code2;
  public static final Z7Result INVALID_PARAMETER = FlaggedGroup1Code1;
  public static final Z7Result NOT_IMPLEMENTED = FlaggedGroup1Code2;
  public static final Z7Result UNSUPPORTED = FlaggedGroup1Code3;
  public static final Z7Result FAILED = FlaggedGroup1Code4;
  public static final Z7Result NOT_FOUND = FlaggedGroup1Code5;
  public static final Z7Result INVALID = FlaggedGroup1Code7;
  public static final Z7Result READ_FAILED = FlaggedGroup1Code8;
  public static final Z7Result WRITE_FAILED = FlaggedGroup1Code9;
  public static final Z7Result UNAVAILABLE = FlaggedGroup1Code12;
  public static final Z7Result NETWORK_ERROR = FlaggedGroup1Code17;
  public static final Z7Result ITEM_TOO_OLD = FlaggedGroup1Code20;
  public static final Z7Result UNPROCESSABLE = FlaggedGroup1Code22;
  public static final Z7Result NACK_FLAG = FlaggedGroup5Code65280;
  public static final Z7Result UNEXPECTED_RESPONSE = FlaggedGroup6Code1;
  public static final Z7Result FRAGMENT_REJECTED = FlaggedGroup6Code2;
  public static final Z7Result CLOCK_SKEW = FlaggedGroup6Code3;
  public static final Z7Result DECOMPRESSION_FAILED = FlaggedGroup6Code4;
  public static final Z7Result DECRYPTION_FAILED = FlaggedGroup6Code5;
  public static final Z7Result CODEC_ERROR = FlaggedGroup7Code1;
  public static final Z7Result TOO_LOW = FlaggedGroup9Code1;
  public static final Z7Result TOO_HIGH = FlaggedGroup9Code2;
  public static final Z7Result LOCAL_OVERRIDE = FlaggedGroup9Code4;

  /**
   * Sets both top bits, puts flag in bits 16 and up and ORs in code without masking. The code must
   * fit in 16 bits and the flag in 14 bits, or groupOf returns a different group. encode(5,
   * 0xff00) is 0xc005ff00.
   */
  private static int encode(int flag, int code) {
    return 0xc0000000 | (flag << 16) | code;
  }

  /**
   * The mask drops the two flag bits, so a plain and a flagged code of the same group give the
   * same result. Because the top bits are cleared first, the shift cannot carry a sign. 0xc005ff00
   * gives 5, and 0x00030002 gives 3.
   */
  public static int groupOf(Z7Result rc) {
    int flag = (rc.value & 0x3fff0000);
    flag = flag >> 16;
    return flag;
  }

  public Z7Result(int code) {
    value = code;
  }

  /**
   * Hex without leading zeros: NONE gives "0", FlaggedGroup1Code1 gives "c0010001".
   */
  public final String toString() {
    return Integer.toHexString(value);
  }

  public final int getValue() {
    return value;
  }

  /**
   * True if either top bit is set, which includes every negative value. isPlain is its exact
   * complement.
   */
  public final static boolean isFlagged(Z7Result rc2) {
    if ((rc2.value & 0xc0000000) != 0)
      return true;
    else
      return false;
  }

  public final static boolean isPlain(Z7Result rc2) {
    if ((rc2.value & 0xc0000000) == 0)
      return true;
    else
      return false;
  }

  /**
   * True only for NONE; the other plain codes (not handled, in progress, pending ...) report
   * that nothing was done yet, so they are not a success.
   */
  public final static boolean isSuccess(Z7Result rc) {
    return rc.value == NONE.value;
  }

  /**
   * True unless the work is still going on (IN_PROGRESS) or waits for an answer (PENDING).
   */
  public final static boolean isCompleted(Z7Result rc) {
    return !IN_PROGRESS.equals(rc) && !PENDING.equals(rc);
  }

  /**
   * An error that a retry cannot mend: every flagged code except the special ones (nacks, network
   * errors and an unavailable peer).
   */
  public final static boolean isPermanent(Z7Result rc) {
    return isFlagged(rc) && !isSpecial(rc);
  }

  // -- extracting bytes from result codes

  public final static boolean isGroup5Flagged (Z7Result rc) {
    if ((groupOf(rc) == 5) && ((rc.value & FlaggedGroup5Code65280.value) == FlaggedGroup5Code65280.value))
      return true;
    else 
      return false;
  }

  /**
   * Keeps the low 8 bits as a signed byte: 0xc005ff80 gives -128.
   */
  public final static byte toByte (Z7Result rc) {
    return (byte) (rc.value);
  }

  /**
   * The & 0xff turns a negative byte back into its low bits, so fromByte(-128) is 0xc005ff80 and
   * reverses toByte. Each call makes a new instance, so compare results with equals, not ==.
   */
  public static Z7Result fromByte(int v) {
    return new Z7Result(FlaggedGroup5Code65280.value | (v & 0xff));
  }

  /**
   * Group 5 is tested by value, but the two group 1 codes are tested by identity. Only the shared
   * constants match, not another instance holding the same value.
   */
  public static boolean isSpecial(Z7Result rc) {
    if (isFlagged(rc)) 
      if ((groupOf(rc) == 5) 
            || (rc == FlaggedGroup1Code17)
            || (rc == FlaggedGroup1Code12))
        return true;
    return false;
  }

  /**
   * Equality is by value alone.
   */
  public final boolean equals(Object o) {
    if (!(o instanceof Z7Result))
      return false;
    else
      if ((((Z7Result) o).value) == this.value)
        return true;
      else
        return false;
  }

  public final int hashCode() {
    return value;
  }

}
