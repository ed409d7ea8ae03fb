/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.ContactList: the phone's address book.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    void removeContact(Contact contact) throws PIMException;
}
