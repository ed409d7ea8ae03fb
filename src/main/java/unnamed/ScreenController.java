/*
 * Switches screens on the active application's Display: setDisplayable stores the Displayable in a
 * field subclasses can read and makes it current. getCurrentDisplayable reads the Display
 * directly, and onEvent does nothing here.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ScreenController {
    protected Displayable displayable;

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(Z7Socrates.activeApp).getCurrent();
    }

    public void setDisplayable(Displayable displayable) {
        Display display = Display.getDisplay(Z7Socrates.activeApp);
        this.displayable = displayable;
        display.setCurrent(displayable);
    }

    public void onEvent(Object event) {
    }
}
