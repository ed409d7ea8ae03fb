/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.EventList: the phone's calendar.
 */
package javax.microedition.pim;

public interface EventList extends PIMList {
    Event createEvent();

    void removeEvent(Event event) throws PIMException;
}
