/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl (not in MicroEmulator).
 * Only the member the client uses; the emulated phone keeps the light level it was given.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static final int[] lights = new int[1];

    private DeviceControl() {
    }

    /** Sets light num (0 = display backlight) to a level of 0..100. */
    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("light level " + level);
        }
        if (num < 0 || num >= lights.length) {
            // other lights are absent on this phone and ignored, as on devices without them
            return;
        }
        synchronized (lights) {
            lights[num] = level;
        }
    }
}
