/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIMItem: a record of numbered fields, each with
 * a list of values (and per value an attribute bit set). Only the members the client uses.
 */
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    /** Stores the item in its list (a new item is added, and gets a UID where the list has one). */
    void commit() throws PIMException;

    int countValues(int field);

    int getAttributes(int field, int index);

    String getString(int field, int index);

    void addString(int field, int attributes, String value);

    void setString(int field, int index, int attributes, String value);

    String[] getStringArray(int field, int index);

    void addStringArray(int field, int attributes, String[] value);

    void setStringArray(int field, int index, int attributes, String[] value);

    long getDate(int field, int index);

    void addDate(int field, int attributes, long value);

    void addInt(int field, int attributes, int value);
}
