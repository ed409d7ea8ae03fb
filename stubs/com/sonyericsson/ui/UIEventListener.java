/*
 * Stand-in for the Sony Ericsson activity menu listener com.sonyericsson.ui.UIEventListener
 * (not in MicroEmulator).
 */
package com.sonyericsson.ui;

public interface UIEventListener {
    /** Called with the id of the activity menu event the user opened. */
    void eventAction(int eventId);
}
