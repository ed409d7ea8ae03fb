package unnamed;

import java.io.OutputStream;

/**
 * Discards all bytes; count is how many were written. Inherited array writes pass through
 * write(int) one byte at a time.
 */
public final class CountingOutputStream extends OutputStream {
   public int count = 0;

   public CountingOutputStream() {
      this.count = 0;
   }

   public final void write(int b) {
      this.count++;
   }
}
