/*
 * Reads the device's PIM contact list into the app's numbered-key contact records, for listing,
 * UID lookup and sorted search, and writes such records back as new PIM contacts. Every access
 * goes through acquireContactList and releaseContactList, which share one lazily opened
 * ContactList and a reference count under the object's lock. Each caller releases in a finally
 * block, and helpers called inside an acquired section acquire again, so the count rises and falls
 * in matching pairs. The list is closed only by onCancel or when initPimList reopens it.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Manage all PIM Contacts
 */

public final class PimContactManager extends StatusTask {

	/**
	 * Number of acquire calls not yet matched by a release; it is only logged, and it does not
	 * decide when the list is closed.
	 */
	private int refCount = 0;
	/**
	 * The PIM contact list
	 */
	private ContactList contactList;


    /**
     * The count goes up before anything can fail, and the list is opened only on first use. If
     * opening throws, null comes back but the count stays raised, so callers must still call
     * releaseContactList, as their finally blocks do.
     */
    private synchronized ContactList acquireContactList() {
        ContactList contactList_copy;
        try {
            refCount++;
            Log.debug("Adding a CL reference, total:" + refCount);
            if (contactList == null) {
                Log.debug("Initializing CL");
                // The boolean from initPimList is not checked: when opening fails, contactList
                // stays null and that null is returned.
                initPimList(true);
                contactList_copy = contactList;
                Log.debug("CL Initialized");
            } else {
                contactList_copy = contactList;
            }
        } catch (Exception t) {
            Log.error("Problem when opening contact list! NPE following... ", t);
            return null;
        }
        return contactList_copy;
    }

    /**
     * Only lowers the count and logs it; the shared list stays open for the next acquire.
     */
    private synchronized void releaseContactList() {
        try {
            refCount--;
            Log.debug("Releasing a CL reference, total:" + refCount);
        } catch (Exception t) {
            Log.error("Problem when closing contact list!", t);
        }

    }

    /**
     * Return the first address book record matching name, else return null
     *
     */
    private Contact findFirstContact(String name) {

        try {
            ContactList pl = (ContactList)acquireContactList();
            if (pl == null)
                return null;

            // items(name) is a loose PIM match, so each hit is checked for an exact formatted-name
            // match; readDisplayName acquires again inside this acquired section.
            Enumeration penum = pl.items(name);
            //find and return the first one whose display name equals name
            while ( penum.hasMoreElements() ) {
                Contact c = (Contact)penum.nextElement();
                if (name.equals(readDisplayName(c, Contact.FORMATTED_NAME)))
                    return c;
            }
        } finally {
            // Also runs on the early null return, so the acquire above is always balanced.
            releaseContactList();
        }
        return null;
    }


    /**
     * The acquire is held across findByUid and toZ7Contact so both work on the same open list. An
     * unknown UID gives null, because toZ7Contact returns null for a null contact. Runtime
     * failures are logged and then rethrown.
     */
    public final ContentExtractor lookupContact(String localUid) {
        try {
            acquireContactList();
            return toZ7Contact(findByUid(localUid));
        } catch (final RuntimeException e) {
            Log.warn("PIMContactManager.getLocalContact", e);
            throw e;
        } finally {
            releaseContactList();
        }
    }

    /**
     * Does nothing when the UID is not found or the list cannot be opened; PIM failures are
     * logged, not thrown.
     */
    public final void removeContact(String uid) {
        try {
            ContactList pl = (ContactList) acquireContactList();
            Contact pc = findByUid(uid);
            if (pc == null || pl == null) {
                return;
            }
            pl.removeContact(pc);

        } catch (final Exception e) {
            Log.warn("PIMContactManager.removeContact", e);

        } finally {
            releaseContactList();
        }
    }

    /**
     * Only records without a UID under key 4098 are saved. A record is matched to an existing
     * contact by exact display name: a found contact is left unchanged and only its UID is copied
     * back, otherwise a new contact is created, then filled and committed by copyToContact.
     */
    public final Z7Result dispatchRequest(ContentExtractor z7) {
        if (acceptsContact(z7)) {
            Log.debug("saveToPim - has a UID already, should call update:" + z7.get(4098));
            return Z7Result.ALREADY_EXISTS;
        }

        try {
            ContactList pl = (ContactList)acquireContactList();
            Contact pc = findFirstContact(ContactUtil.getDisplayName(z7));

            if (pc == null) {
                Log.debug("Contact. New contact created.");
                pc = (Contact)pl.createContact();
                copyToContact(z7, pc);
            }

            // Writing the UID back into key 4098 means a later call with the same record returns
            // ALREADY_EXISTS through acceptsContact.
            if (pl.isSupportedField(Contact.UID))
                // once committed, the contact has an UID
                z7.put(4098, pc.getString(Contact.UID, 0));

            return Z7Result.NONE;
        } catch (final Exception t) {
            Log.error("Cannnot save Z7Contact to PIM: " + z7, t);
            return Z7Result.FAILED;
        } finally {
            releaseContactList();
        }
    }

    /**
     * Linear scan for the first value of the field equal to toFind; -1 means no match. If the PIM
     * read throws, the field's label is logged through a briefly acquired list and -1 is returned.
     */
    private int findFieldIndex(Contact c, int field, String toFind) {
        try {
            int fieldCount = c.countValues(field);
            for (int i = 0; i < fieldCount; i++) {
                if (c.getString(field, i).equals(toFind))
                    return i;
            }
        } catch (final Exception t) {
            PIMList pl;
            if ((pl = (PIMList)acquireContactList()) != null) {
                Log.debug("getfieldIndex " + pl.getFieldLabel(field));
            }
            releaseContactList();
        }
        return -1;
    }

    private int findFieldIndexForArray(Contact c, int field, String[] toFind) {
        try {
            int fieldCount = c.countValues(field);
            // A field with no values gives -1, so setStringArrayField adds the array instead of
            // overwriting.
            if (0 >= fieldCount)
                return -1;
            String[] name = c.getStringArray(field, 0);
            // the comparison result is not used: the first value is always reused
            for (int j = 0; j < toFind.length && name[j].equals(toFind[j]); j++) {
            }
            return 0;
        } catch (final Exception t) {
            PIMList pl;
            if ((pl = (PIMList)acquireContactList()) != null) {
                Log.debug("getfieldIndex " + pl.getFieldLabel(field));
            }
            releaseContactList();
            return -1;
        }
    }

    /**
     * A value already equal to toFind is reused, so writing the same string again changes its
     * attributes instead of adding a duplicate. For example, a TEL value stored with ATTR_HOME and
     * written again with ATTR_WORK is replaced at its index with ATTR_WORK. The list is acquired
     * here only to put the field label into the log message.
     */
    private boolean setStringField(Contact c, int field, int attrib, String toFind) {
        //first try to overwrite a matching value, if any
        int idx = findFieldIndex(c, field, toFind);
        ContactList pl = (ContactList)acquireContactList();
        String failMessage = "setString for " + (pl == null ? String.valueOf(field) : pl.getFieldLabel(field)) + " failed.";
        releaseContactList();

        if ( idx != -1 ) {
            try {
                c.setString(field, idx, attrib, toFind);
                return true;
            } catch (Exception e) {
                Log.debug(failMessage);
            }
        }

        //if there's no field to overwrite, or overwrite didn't succeed, try to add
        try {
            c.addString(field, attrib, toFind);
            return true;
        } catch (Exception e) {
            Log.debug(failMessage);
        }

        return false;
    }

    /**
     * Writes to field 106 with attribute 0: index 0 is overwritten when the contact already holds
     * a value there, otherwise the array is added.
     */
    private boolean setStringArrayField(Contact c, int field, int attrib, String[] toFind) {
        //first try to overwrite the first value, if any
        int idx = findFieldIndexForArray(c, 106, toFind);
        ContactList pl = (ContactList)acquireContactList();
        String failMessage = "setString for " + (pl == null ? String.valueOf(106) : pl.getFieldLabel(106)) + " failed.";
        releaseContactList();

        if ( idx != -1 ) {
            try {
                c.setStringArray(106, idx, 0, toFind);
                return true;
            } catch (Exception e) {
                Log.debug(failMessage);
            }
        }

        //if there's no field to overwrite, or overwrite didn't succeed, try to add
        try {
            c.addStringArray(106, 0, toFind);
            return true;
        } catch (Exception e) {
            Log.debug(failMessage);
        }

        return false;
    }


    /**
     * Only fields the list supports are written, in this order: display name, name parts, phones,
     * then emails. commit runs last, so a single commit covers all of them.
     */
    private void copyToContact(ContentExtractor srcContact, Contact dstContact) {
        String name = ContactUtil.getDisplayName(srcContact);
        try {
            ContactList list = (ContactList)acquireContactList();
            if (list.isSupportedField(Contact.FORMATTED_NAME)) {
                setStringField(dstContact, Contact.FORMATTED_NAME, 0, name);
            }

            if (list.isSupportedField(Contact.NAME)) {
                // Key 1 holds a bundle whose element 1 is the name-part record, keyed by the
                // Contact.NAME_FAMILY and NAME_GIVEN indexes; this is the shape toZ7Contact
                // produces.
                Bundle nameArray = (Bundle) srcContact.get(1);
                Record name1 = nameArray != null ? (Record)nameArray.get(1) : null;

                if (name1 != null && name1.size() != 0) {
                    // The array is sized by the list's own NAME length, so any slots other than
                    // family and given stay null.
                    String[] nameParts = new String[list.stringArraySize(Contact.NAME)];

                    nameParts[Contact.NAME_FAMILY] = name1.getString(Contact.NAME_FAMILY, null);
                    nameParts[Contact.NAME_GIVEN] = name1.getString(Contact.NAME_GIVEN, null);

                    boolean emptyFamily = nameParts[Contact.NAME_FAMILY] == null || nameParts[Contact.NAME_FAMILY].length() == 0;
                    boolean emptyGiven = nameParts[Contact.NAME_GIVEN] == null || nameParts[Contact.NAME_GIVEN].length() == 0;

                    // without any name part the display name is used
                    if (emptyGiven && emptyFamily) {
                        nameParts[Contact.NAME_FAMILY] = name;
                    }
                    setStringArrayField(dstContact, Contact.NAME, 0, nameParts);
                }
            }

            Bundle phones = (Bundle) srcContact.get(4);
            if (list.isSupportedField(Contact.TEL) && phones != null) {
                // Phones are stored as pairs: a Record whose key 0 holds the attribute bundle,
                // then the number string, so i advances by two per phone. A pair with attributes
                // [HOME, CELL] gives attrIndex ATTR_HOME|ATTR_MOBILE, and its number is written
                // after passing through ContactUtil.digitsOnly.
                int i = 0, phoneCount = phones.size();
                while (i < phoneCount) {
                    Bundle attribs = (Bundle) ((Record)phones.get(i++)).get(0);
                    String number = (String)phones.get(i++);

                    //translate attributes.
                    int attrIndex = 0;
                    if (attribs.contains("HOME"))
                        attrIndex |= Contact.ATTR_HOME;
                    if (attribs.contains("WORK"))
                        attrIndex |= Contact.ATTR_WORK;
                    if (attribs.contains("CELL"))
                        attrIndex |= Contact.ATTR_MOBILE;
                    if (attribs.contains("FAX"))
                        attrIndex |= Contact.ATTR_FAX;

                    setStringField(dstContact, Contact.TEL, attrIndex, ContactUtil.digitsOnly(number));
                }
            }

            Bundle emails = (Bundle) srcContact.get(5);
            if (list.isSupportedField(Contact.EMAIL) && emails != null) {

                // Emails are also stored as key/value pairs: the key entry is skipped, and only
                // String values are written, with attribute 0.
                int i = 0, emailCount = emails.size();
                while (i < emailCount) {
                    i++; //skip key
                    Object ss;
                    if ((ss = emails.get(i)) instanceof String) {
                        String eml = (String)ss;
                        setStringField(dstContact, Contact.EMAIL, 0, eml);
                    }
                    i++;
                }
            }

            dstContact.commit();
        } catch (final Exception e) {
            // a failure leaves the contact uncommitted
        } finally {
            releaseContactList();
        }
    }

    /**
     * Returns the contact's NAME array. When the field is unsupported, has no value or the read
     * throws IndexOutOfBoundsException, it returns two empty strings instead, so the caller's
     * reads of indexes 0 and 1 find empty strings.
     */
    private String[] readNameFields(Contact pc, int fields) {
        try {
            ContactList list = (ContactList)acquireContactList();
            //read names
            if (list != null && list.isSupportedField(Contact.NAME) && pc.countValues(Contact.NAME) != 0) {
                try {
                    String[] names = pc.getStringArray(Contact.NAME, 0);
                    return names;
                } catch (IndexOutOfBoundsException e) {
                    Log.debug("Contact: " + pc + " failed with IndexOutOfBoundsException");
                }
            }
        } finally {
            releaseContactList();
        }
        return new String[] { "", "" };
    }


    /**
     * Returns the first FORMATTED_NAME value. When the field is unsupported or absent, or the read
     * throws IndexOutOfBoundsException, it returns an empty string, which findFirstContact then
     * compares like any other name.
     */
    private String readDisplayName(Contact pc, int fields) {
        try {
            ContactList list = (ContactList)acquireContactList();
            //read display name
            if (list != null && list.isSupportedField(Contact.FORMATTED_NAME)
                    && pc.countValues(Contact.FORMATTED_NAME) != 0) {
                String name = "";
                try {
                    name = pc.getString(Contact.FORMATTED_NAME, 0);
                } catch (IndexOutOfBoundsException e) {
                    Log.debug("Contact: " + pc + " failed with IndexOutOfBoundsException");
                }
                return name;
            }
        } finally {
            releaseContactList();
        }
        return "";
    }

    /**
     * Searches phone book sorting a limited amount of contacts
     *
     * @param query             a search query
     * @param sortedContacts    array with sorted and filtered contacts
     */
    public final void onResults(String query, Bundle sortedContacts) {
        // Keeps sortedContacts ordered by lower-cased display name and stops adding once it holds
        // 25 entries; entries already in the bundle count toward that limit. The first result is
        // added without a search only when the bundle starts empty.
        try {
            ContactList contactList = (ContactList)acquireContactList();
            Enumeration contacts = contactList.items(query.trim());

            Log.debug("seachPhoneBook PIM return " + contacts.hasMoreElements() +
                    " on " + query.trim());

            // add the first one to the Vector
            if (contacts.hasMoreElements() && sortedContacts.isEmpty())
                sortedContacts.add(toZ7Contact((Contact)contacts.nextElement()));

            int size = sortedContacts.size();
            while (contacts.hasMoreElements() && size < 25) {
                Contact c = (Contact)contacts.nextElement();
                //find the position to insert or insert Z7Data
                ContentExtractor z7Contact = toZ7Contact(c);
                String incomingContactName = ContactUtil.getDisplayName(z7Contact).toLowerCase();
                // Binary search for the insertion point. With [alice, carol] and incoming bob:
                // location 0, bob is after alice so left becomes 1; location 1, bob is before
                // carol so right becomes 0. The loop ends and bob goes in at left = 1.
                int left = 0, right = size - 1, location = 0;
                boolean contactsEquals = false;
                while (left <= right && !contactsEquals) {
                    location = (left + right) / 2;
                    ContentExtractor data = (ContentExtractor)sortedContacts.get(location);
                    String name1 = ContactUtil.getDisplayName(data).toLowerCase();
                    if (incomingContactName.compareTo(name1) < 0)
                        right = location - 1;
                    else if (incomingContactName.compareTo(name1) > 0)
                        left = location + 1;
                    else
                        contactsEquals = true;
                }

                // On an exact name match the new contact goes in at location, just before the
                // equal entry; otherwise left is where it belongs.
                sortedContacts.insert((!contactsEquals) ? left : location, z7Contact);
                size++;
            }
        } catch (Exception e) {
            Log.error("PIMContactManager.searchPhoneBook ", e);
        } finally {
            releaseContactList();
        }
    }


    /**
     * Closes the shared list without touching the reference count; the next acquire reopens it
     * through initPimList.
     */
    public final void onCancel() {
        try {
            if (contactList != null) {
                contactList.close();
                contactList = null;
            }
        } catch (PIMException e) {
            Log.error("Destroy PIMContactManager: ", e);
        }
    }

    /**
     * Builds the record in the layout copyToContact reads. Key 4098 holds the UID; key 0 holds an
     * empty Record followed by the display name; key 1 holds an empty Record followed by a Record
     * of name parts 0 and 1. Key 4 holds phone pairs of a descriptor Record and a number, and key
     * 5 holds email pairs of an empty Record and an address. Keys 0, 1, 4 and 5 are set only for
     * fields the list supports.
     */
    private ContentExtractor toZ7Contact(Contact c) {
        if (c == null) {
            Log.error("Attempted to create Z7Contact from null");
            return null;
        }

        ContentExtractor z7Contact = new ContentExtractor();
        Bundle names, numbers, emails;
        int attributes;

        z7Contact.put(4098, c.getString(Contact.UID, 0));
        try {
            ContactList pl;
            if ((pl = (ContactList)acquireContactList()) != null) {
                if (pl.isSupportedField(Contact.FORMATTED_NAME)) {
                    String displayName = readDisplayName(c, Contact.FORMATTED_NAME);
                    //display name
                    (names = (Bundle)new ArrayItemList()).add(new Record());
                    names.add(displayName);
                    z7Contact.put(0, names);
                }

                if (pl.isSupportedField(Contact.NAME)) {
                    try {
                        String[] nameFields = readNameFields(c, Contact.NAME);
                        //name parts
                        (names = (Bundle)new ArrayItemList()).add(new Record());
                        Record fileAs = new Record();
                        fileAs.put(1, nameFields[1]);
                        fileAs.put(0, nameFields[0]);
                        names.add(fileAs);
                        z7Contact.put(1, names);
                    } catch (Exception e) {
                        Log.debug("Could not get Contact.NAME ", e);
                    }
                }

                //read phone
                if (pl.isSupportedField(Contact.TEL)) {
                    int phoneCount = c.countValues(Contact.TEL);
                    // Capacity is two slots per phone, one for the descriptor and one for the
                    // number, so 3 phones reserve 6.
                    numbers = (Bundle) new ArrayItemList(phoneCount << 1);
                    Record descriptors;
                    for (int i = 0; i < phoneCount; i++) {
                        descriptors = new Record();
                        attributes = c.getAttributes(Contact.TEL, i);
                        Bundle description = new ArrayItemList();
                        if ((attributes & Contact.ATTR_HOME) != 0)
                            description.add("HOME");
                        if ((attributes & Contact.ATTR_WORK) != 0)
                            description.add("WORK");
                        if ((attributes & Contact.ATTR_MOBILE) != 0)
                            description.add("CELL");
                        if ((attributes & Contact.ATTR_FAX) != 0)
                            description.add("FAX");
                        descriptors.put(0, description);
                        numbers.add(descriptors);
                        numbers.add(c.getString(Contact.TEL, i));
                    }
                    z7Contact.put(4, numbers);
                }


                //read emails
                if (pl.isSupportedField(Contact.EMAIL)) {
                    int emailCount = c.countValues(Contact.EMAIL);
                    emails = new ArrayItemList();
                    for (int i = 0; i < emailCount; i++) {
                        String emailAddress = c.getString(Contact.EMAIL, i);
                        Record descriptors = new Record();
                        // Empty addresses are skipped, so the email bundle can hold fewer pairs
                        // than the contact has EMAIL values.
                        if (emailAddress.length() != 0) {
                            emails.add(descriptors);
                            emails.add(emailAddress);
                        }
                    }
                    z7Contact.put(5, emails);
                }
            }
        } finally {
            releaseContactList();
        }
        return z7Contact;
    }

	/**
	 * Any open list is closed and replaced by a fresh read-write contact list; the result tells
	 * whether opening succeeded. On a SecurityException, a permission alert is shown only when the
	 * current screen is a CommandScreen and no dialog is open.
	 */
	private synchronized boolean initPimList(boolean contactlist) {
		
		try {
			Log.debug("PIMContactManager.init()");
			if (contactList != null) {
				contactList.close();
				contactList = null;
			}

			if (contactList == null)
				contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);

			return true;
		} catch (PIMException e) {
			Log.error("Init PIMContactManager: ", e);
		} catch (SecurityException e) {
			Log.error("Not allowed to save Contacts", e);
            Z7Socrates.getPlatform();
			Display display = Display.getDisplay(Z7Socrates.activeApp);
			Displayable d = display.getCurrent();
			if (d instanceof CommandScreen && !CommandScreen.hasDialogs())
				CommandScreen.showAlert("Acme Sync needs permission to access files. Please change your Java settings from application settings.");
		} catch (Exception e) {
			Log.error("Init PIMContactManager: ", e);
		}
		return false;
	}

	/**
	 * Return the first address book record with a UID attribute matching uid,
	 * else return null
	 */
	private Contact findByUid(String uid) {
		try {
			Contact pc;
			ContactList pl;


			if ((pl = (ContactList) acquireContactList()) != null) {
				// items(uid) narrows the candidates, and each candidate's UID is then compared
				// exactly; any exception is logged and gives null.
				for (Enumeration e = pl.items(uid); e.hasMoreElements();)
					if ((pc = (Contact) e.nextElement()).getString(Contact.UID,
							0).equals(uid))
						return pc;
			}
		} catch (Exception e) {
			Log.fatal("PIM ERROR on findByUID(" + uid + "). " + e);
		} finally {
			releaseContactList();
		}
		return null;
	}

    /**
     * A record counts as already stored when key 4098, the UID written by dispatchRequest or
     * toZ7Contact, is present.
     */
    public final boolean acceptsContact(ContentExtractor z7Contact) {
        if (z7Contact.get(4098) != null) {
            return true;
        }

        return false;
    }

	/**
	 * The phone's address book is what a first contact sync applies.
	 */
	public final Enumerator newContactArray() {
		return getAllContacts();
	}

	/**
	 * Returns all contacts from the PIM
	 */
	public final Enumerator getAllContacts() {
		// toZ7Contact acquires the list again for every contact, inside this method's own acquire.
		ArrayItemList zcontacts = new ArrayItemList();
		try {
			ContactList contactList = (ContactList) acquireContactList();

			// Failures are logged and drop what was read, so a partial list is not returned.
			Enumeration contacts = contactList.items();

			while (contacts.hasMoreElements()) {
				zcontacts
						.add(toZ7Contact((Contact) contacts.nextElement()));
			}
		} catch (Exception e) {
			Log.error("PIMContactManager.getAllContacts ", e);
			zcontacts.clear();
		} finally {
			releaseContactList();
		}
		return zcontacts.enumerate();
	}
}
