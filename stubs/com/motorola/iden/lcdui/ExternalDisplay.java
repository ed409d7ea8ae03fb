/*
 * Stand-in for the Motorola iDEN external (flip) display com.motorola.iden.lcdui.ExternalDisplay
 * (not in MicroEmulator). Only the members the client uses. The flip state comes from the system
 * property "com.motorola.iden.flipclosed" (true: the flip is closed and the external display is
 * the one the user sees).
 */
package com.motorola.iden.lcdui;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;

public class ExternalDisplay {
    private static ExternalDisplay instance;

    private Alert alert;
    private ExternalDisplayCanvas current;

    private ExternalDisplay() {
    }

    public static synchronized ExternalDisplay getDisplay(MIDlet midlet) {
        if (instance == null) {
            instance = new ExternalDisplay();
        }
        return instance;
    }

    /** True while the flip is closed. */
    public boolean getFlipState() {
        return Boolean.getBoolean("com.motorola.iden.flipclosed");
    }

    /** Shows the alert, then the canvas once the alert is gone. */
    public synchronized void setCurrent(Alert alert, ExternalDisplayCanvas next) {
        this.alert = alert;
        if (current != null && current != next) {
            current.shown = false;
        }
        current = next;
    }

    /** Asks for the external display to be lit with what was set current. */
    public synchronized void requestDisplay() {
        if (current != null) {
            current.shown = true;
            current.showNotify();
        }
    }
}
