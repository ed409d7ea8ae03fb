/*
 * Holds an id as two ints: high packs a 24-bit id above an 8-bit version byte, and tail holds the
 * rest. Ids are built from parts, bytes or other ids, read and written as 8 bytes, and compared
 * with or without the version. The hex text form is cached; the byte readers and clearVersion drop
 * it, and toString rebuilds it on demand.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class UniqueId {
   private int high;
   private int tail;
   /**
    * Text form; null means toString must rebuild it.
    */
   private String cachedString;

   public UniqueId() {
      UniqueId self = this;
      this.high = 0;
      self.tail = 0;
      this.cachedString = null;
   }

   public UniqueId(int high, int tail, byte version) {
      // The id is shifted up one byte with the version below it: high 0x123 and version 2 give
      // 0x12302.
      this.high = high << 8 | 255 & version;
      this.tail = tail;
      this.cachedString = this.buildString();
   }

   public UniqueId(byte[] buffer, int offset) {
      this.readBytes(buffer, offset);
      this.cachedString = this.buildString();
   }

   public UniqueId(UniqueId other) {
      this.high = other.high;
      this.tail = other.tail;
      this.cachedString = this.buildString();
   }

   public UniqueId(UniqueId other, byte version) {
      // Keeps the other id's upper 24 bits and swaps in the new version, so 0x12302 with version 5
      // becomes 0x12305.
      this.high = other.high & -256 | 255 & version;
      this.tail = other.tail;
      this.cachedString = this.buildString();
   }

   /**
    * Writes high then tail as two big-endian ints; an IOException is printed and not passed on.
    */
   public final void writeTo(DataOutputStream stream) {
      try {
         stream.writeInt(this.high);
         stream.writeInt(this.tail);
      } catch (IOException e) {
         IOException error = e;
         e.printStackTrace();
      }
   }

   // Writes 8 bytes starting at the given offset.
   public final void writeBytes(byte[] buffer, int offset) {
      ByteUtils.writeInt(this.high, buffer, offset);
      ByteUtils.writeInt(this.tail, buffer, offset + 4);
   }

   public final byte[] toBytes() {
      byte[] buffer = new byte[8];
      ByteUtils.writeInt(this.high, buffer, 0);
      ByteUtils.writeInt(this.tail, buffer, 4);
      return buffer;
   }

   /**
    * Clears the cached string, so toString rebuilds the text of the new value.
    */
   public final void readBytes(byte[] buffer, int offset) {
      this.high = ByteUtils.readInt(buffer, offset);
      this.tail = ByteUtils.readInt(buffer, offset + 4);
      this.cachedString = null;
   }

   public final void readFrom(byte[] buffer) {
      this.readBytes(buffer, 0);
   }

   public final boolean equals(Object o) {
      if(!(o instanceof UniqueId)) {
         return false;
      } else {
         UniqueId other = (UniqueId)o;
         // The cached text is ignored; both ints, the version included, must match.
         return this.high == other.high && this.tail == other.tail;
      }
   }

   public final void copyFrom(UniqueId other) {
      this.high = other.high;
      this.tail = other.tail;
      this.cachedString = this.buildString();
   }

   public final int getHigh() {
      // The arithmetic shift drops the version and sign-extends the id, so an id with its top bit
      // set comes back negative.
      return this.high >> 8;
   }

   public final int getTail() {
      return this.tail;
   }

   // Clears the low version byte; the argument is not used.
   public final void clearVersion(byte version) {
      this.high &= -256;
      // The cached text includes the version, so it must be rebuilt.
      this.cachedString = null;
   }

   /**
    * The endpoint type is the top byte of the 24-bit id, signed like the version.
    */
   public final byte getType() {
      return (byte)(this.high >> 24);
   }

   public final byte getVersion() {
      // The cast keeps only the low byte, which is the version.
      return (byte)this.high;
   }

   // Integer hash mixing of the id parts.
   public final int hashCode() {
      // Only the id without its version and the tail are mixed, so equal ids always hash alike.
      int first = this.high >> 8;
      int second = first + this.tail;
      first = second + ~(second << 9);
      second = first ^ first >> 14;
      first = second + (second << 4);
      return first ^ first >> 10;
   }

   public final boolean equalsIgnoreVersion(UniqueId other) {
      // Masking with -256 clears the version byte of both sides before comparing.
      if((this.high & -256) == (other.high & -256) && this.tail == other.tail) {
         return true;
      } else {
         return false;
      }
   }

   public final String toString() {
      if(this.cachedString == null) {
         this.cachedString = this.buildString();
      }

      return this.cachedString;
   }

   private String buildString() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(Integer.toHexString(this.high >> 8));
      buffer.append("-");
      UniqueId self = this;
      buffer.append(Integer.toHexString(this.tail));
      buffer.append("-");
      // The version byte is sign-extended first, so version -1 prints as ffffffff.
      buffer.append(Integer.toHexString(this.getVersion()));
      return buffer.toString();
   }
}
