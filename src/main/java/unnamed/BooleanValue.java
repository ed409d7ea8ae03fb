/*
 * Holds one boolean flag that is stored as a single byte, 1 for true and 0 for false, and exposed
 * as the key "1" or "0"; stream errors come back as result codes rather than exceptions.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BooleanValue implements ChangeKey {
  private boolean enabled = true;
  
  /**
   * The argument is ignored, so every instance starts false.
   */
  public BooleanValue(int instance) {
    enabled = false;
  }
  
  public final Z7Result readFrom(InputStream inputStream) {
    try {
      enabled = inputStream.read() == 1;
      return Z7Result.NONE;
    } catch(IOException e) {}
    return Z7Result.READ_FAILED;
  }

  public final boolean sameAs(ChangeKey other) {
    // Compares by the stored flag.
    return other instanceof BooleanValue && ((BooleanValue) other).enabled == enabled;
  }
  
  public final String getKey() {
    return enabled ? "1" : "0";
  }

  public final Z7Result writeTo(OutputStream outputStream) {
    try {
      outputStream.write(enabled ? 1 : 0);
      return Z7Result.NONE;
    } catch(IOException e) {}
    return Z7Result.WRITE_FAILED;
  }
}
