/*
 * Stand-in for the Sprint device state class com.sprintpcs.util.System (not in MicroEmulator),
 * where SystemEventListeners are registered. Only the members the client uses. A state is read
 * from the Java system property of the same name; "sprint.device.formfactor" is "OPEN" unless set.
 */
package com.sprintpcs.util;

import java.util.Vector;

public class System {
    private static final Vector<SystemEventListener> listeners = new Vector<SystemEventListener>();

    private System() {
    }

    public static void addSystemListener(SystemEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public static String getSystemState(String name) {
        String value = java.lang.System.getProperty(name);
        if (value == null && "sprint.device.formfactor".equals(name)) {
            value = "OPEN";
        }
        return value;
    }
}
