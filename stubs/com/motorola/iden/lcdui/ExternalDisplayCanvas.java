/*
 * Stand-in for the Motorola iDEN external (flip) display canvas
 * com.motorola.iden.lcdui.ExternalDisplayCanvas (not in MicroEmulator). Only the members the
 * client uses. The emulated external display is a 96x64 off-screen image.
 */
package com.motorola.iden.lcdui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ExternalDisplayCanvas {
    private static final int WIDTH = 96;
    private static final int HEIGHT = 64;

    private Image screen;
    boolean shown;

    protected ExternalDisplayCanvas() {
    }

    protected abstract void paint(Graphics g);

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    /** Called when the canvas comes onto the external display. */
    public void showNotify() {
    }

    /** Paints the canvas onto the external display while it is shown there. */
    public void repaint() {
        if (!shown) {
            return;
        }
        if (screen == null) {
            screen = Image.createImage(WIDTH, HEIGHT);
        }
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        paint(g);
    }
}
