/*
 * Stand-in for the Sony Ericsson activity menu com.sonyericsson.ui.UIActivityMenu (not in
 * MicroEmulator): the phone's list of events a MIDlet posts while in the background. Only the
 * members the client uses; events are kept in memory.
 */
package com.sonyericsson.ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class UIActivityMenu {
    private static UIActivityMenu instance;

    private final Vector<Object[]> events = new Vector<Object[]>();
    private UIEventListener listener;
    private int nextId = 1;

    private UIActivityMenu() {
    }

    public static synchronized UIActivityMenu getInstance(MIDlet midlet) {
        if (instance == null) {
            instance = new UIActivityMenu();
        }
        return instance;
    }

    public synchronized void setEventListener(UIEventListener listener) {
        this.listener = listener;
    }

    /** Posts an event; the returned id is the one the listener later gets in eventAction. */
    public synchronized int addEvent(String title, String text, Image icon, Image priorityIcon) {
        int id = nextId++;
        events.addElement(new Object[] {Integer.valueOf(id), title, text, icon, priorityIcon});
        return id;
    }
}
