/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.Contact: an address book entry. Field and
 * attribute numbers are those of JSR-75.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int UID = 117;

    /** Slots of the NAME string array. */
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;
}
