/*
 * Holds one long stamp used as a change key. It is written and read as an eight-byte big-endian
 * long, and compared through a string key made of the number plus a fixed suffix. Stream errors
 * become READ_FAILED or WRITE_FAILED results rather than exceptions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CalendarStamp implements ChangeKey {

  private long stamp;

  public CalendarStamp(long stamp) {
    this.stamp = stamp;
  }

  public Z7Result readFrom(InputStream inputstream) {
    try {
      DataInputStream dataStream = new DataInputStream(inputstream);
      stamp = dataStream.readLong();
    } catch (IOException ioexception) {
      return Z7Result.READ_FAILED;
    }
    return Z7Result.NONE;
  }

  /**
   * A null key never matches. Otherwise keys match when their getKey strings are equal, e.g. stamp
   * 42 gives "42J2MECalendar".
   */
  public boolean sameAs(ChangeKey stamp) {
    if (stamp == null) {
      return false;
    } else {
      return getKey().equals(stamp.getKey());
    }
  }

  public String getKey() {
    return (new StringBuffer()).append(stamp).append("J2MECalendar").toString();
  }

  public Z7Result writeTo(OutputStream outputstream) {
    try {
      DataOutputStream output = new DataOutputStream(outputstream);
      output.writeLong(stamp);
    } catch (IOException ioexception) {
      return Z7Result.WRITE_FAILED;
    }
    return Z7Result.NONE;
  }
}
