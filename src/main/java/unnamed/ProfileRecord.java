/*
 * Holds a profile record with a slot bundle and three byte arrays, built either from explicit
 * values or by reading fixed ids from one record.
 */
package unnamed;

public final class ProfileRecord {

   public Record profile;
   public Bundle slots;
   public byte[] data;
   public byte[] key;
   public byte[] iv;


   public ProfileRecord(Record profile, Bundle slots, byte[] data, byte[] key, byte[] iv) {
      this.profile = profile;
      this.slots = slots;
      this.data = data;
      this.key = key;
      this.iv = iv;
   }

   public ProfileRecord(Record profile, Bundle slots, byte[] data, byte[] key) {
      // The iv is left null.
      this(profile, slots, data, key, (byte[])null);
   }

   /**
    * Reads fields from record ids 0x2710 through 0x2715. key is read from 0x2712 and iv
    * from 0x2715.
    */
   public ProfileRecord(Record record) {
      this.slots = (Bundle) record.get('\u2710');
      this.data = record.getBytes('\u2711');
      this.key = record.getBytes('\u2712');
      // The profile is a new Record built over the nested record at 0x2714; id 0x2713 is not read.
      this.profile = new Record(record.getRecord('\u2714'));
      this.iv = record.getBytes('\u2715');
   }

   public final byte[] getData() {
      return this.data;
   }

   public final String toString() {
      // Only the profile appears in the text; the byte arrays never do.
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("[profile=");
      buffer.append(this.profile);
      return buffer.toString();
   }
}
