/*
 * Registers itself for system events and shows its displayable only while the device form factor
 * is reported as OPEN. formFactor holds 0 for open and 1 otherwise. A displayable set while the
 * device is closed is kept and shown when the OPEN event arrives.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;
import com.sprintpcs.util.SystemEventListener;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the displayable only while the device's form factor is open.
 */
public class FormFactorDisplay extends ScreenController implements SystemEventListener {
    private int formFactor;

    public FormFactorDisplay() {
        com.sprintpcs.util.System.addSystemListener(this);

        // Check whether the device is open
        if (com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("OPEN")) {
            formFactor = 0;
        } else {
            formFactor = 1;
        }
    }

    public final void setDisplayable(Displayable displayable) {
        this.displayable = displayable;
        if (formFactor == 0) {
            Display.getDisplay(Z7Socrates.activeApp).setCurrent(this.displayable);
        }
    }

    public void systemEvent(String propertyKey, String propertyValue) {
        if (propertyKey.equals("sprint.device.formfactor")) {
            synchronized (this) {
                if (propertyValue.equals("OPEN")) {
                    formFactor = 0;
                    Display.getDisplay(Z7Socrates.activeApp).setCurrent(displayable);
                } else {
                    // Closing only records the state; the current screen is not changed.
                    formFactor = 1;
                }
            }
        }
    }
}
