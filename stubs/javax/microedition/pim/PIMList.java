/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIMList: one of the phone's lists (address book,
 * calendar), opened with PIM.openPIMList.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    /** All items of the list. */
    Enumeration items() throws PIMException;

    /** Items that have a string field containing the value (ignoring case). */
    Enumeration items(String matchingValue);

    /**
     * Items that hold every value of the template: strings contained (ignoring case), dates and
     * numbers equal.
     */
    Enumeration items(PIMItem matchingItem) throws PIMException;

    boolean isSupportedField(int field);

    String getFieldLabel(int field);

    /** The number of slots of a string array field. */
    int stringArraySize(int field);

    void close() throws PIMException;
}
