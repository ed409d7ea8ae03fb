/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.Event: a calendar entry. Field numbers are those
 * of JSR-75 (the client passes them as plain numbers).
 */
package javax.microedition.pim;

public interface Event extends PIMItem {
    /** Seconds before START at which the device alarms. */
    int ALARM = 100;
    int END = 102;
    int LOCATION = 103;
    int NOTE = 104;
    int START = 106;
    int SUMMARY = 107;
    int UID = 108;
}
