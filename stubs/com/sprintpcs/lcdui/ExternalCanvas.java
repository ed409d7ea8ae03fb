/*
 * Stand-in for the Sprint external display canvas com.sprintpcs.lcdui.ExternalCanvas (not in
 * MicroEmulator): a Canvas that a flip phone can show on its outer screen. On the emulator it is
 * an ordinary Canvas on the main screen.
 */
package com.sprintpcs.lcdui;

import javax.microedition.lcdui.Canvas;

public abstract class ExternalCanvas extends Canvas {
    private int lcd;

    protected ExternalCanvas() {
    }

    /** Selects the display mode of the outer screen (a device-specific number). */
    public void setLCD(int lcd) {
        this.lcd = lcd;
    }
}
