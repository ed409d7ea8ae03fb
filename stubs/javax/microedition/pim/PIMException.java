/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIMException (MicroEmulator has no PIM API).
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
