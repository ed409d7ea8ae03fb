package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.Test;

public class ContactsTest {

	private static ContentExtractor contact(String given, String family, String number, String email) {
		ContentExtractor c = new ContentExtractor();
		Bundle names = new ArrayItemList();
		names.add(new Record());
		Record name = new Record();
		name.put(Contact.NAME_GIVEN, given);
		name.put(Contact.NAME_FAMILY, family);
		names.add(name);
		c.put(1, names);
		Bundle phones = new ArrayItemList();
		Record attributes = new Record();
		Bundle kinds = new ArrayItemList();
		kinds.add("CELL");
		attributes.put(0, kinds);
		phones.add(attributes);
		phones.add(number);
		c.put(4, phones);
		Bundle emails = new ArrayItemList();
		emails.add(null);
		emails.add(email);
		c.put(5, emails);
		return c;
	}

	@Test
	public void aContactSavedToThePhoneBookKeepsNameNumberAndAddress() throws Exception {
		MailDataStoreTest.openStore(new Account("contacts"));
		PimContactManager book = new PimContactManager();
		assertEquals(Z7Result.NONE, book.dispatchRequest(contact("Dora", "Diaz", "+1 (555) 010-2030", "dora@example.org")));

		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		Enumeration found = list.items("Diaz");
		Contact saved = (Contact) found.nextElement();
		String[] name = saved.getStringArray(Contact.NAME, 0);
		assertEquals("Dora", name[Contact.NAME_GIVEN]);
		assertEquals("Diaz", name[Contact.NAME_FAMILY]);
		assertEquals("+15550102030", saved.getString(Contact.TEL, 0));
		assertEquals(Contact.ATTR_MOBILE, saved.getAttributes(Contact.TEL, 0) & Contact.ATTR_MOBILE);
		assertEquals("dora@example.org", saved.getString(Contact.EMAIL, 0));
	}

	@Test
	public void aNewContactWhoseNameIsPartOfAnotherOneIsStoredOnItsOwn() throws Exception {
		MailDataStoreTest.openStore(new Account("partname"));
		PimContactManager book = new PimContactManager();
		ContentExtractor dan = contact("Dan", "Quill", "555 0201", "dan@example.org");
		ContentExtractor an = contact("An", "Quill", "555 0202", "an@example.org");
		book.dispatchRequest(dan);
		assertEquals(Z7Result.NONE, book.dispatchRequest(an));

		assertFalse(dan.get(4098).equals(an.get(4098)));
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		Enumeration found = list.items("Quill");
		int count = 0;
		while (found.hasMoreElements()) {
			found.nextElement();
			count++;
		}
		assertEquals(2, count);
	}

	@Test
	public void aSearchListsMatchingPhoneContactsByNameAndMergesTheDirectoryResults() throws Exception {
		MailDataStoreTest.openStore(new Account("search"));
		PimContactManager book = new PimContactManager();
		book.dispatchRequest(contact("Carl", "Smith", "555 0101", "carl@example.org"));
		book.dispatchRequest(contact("Anna", "Smith", "555 0102", "anna@example.org"));
		book.dispatchRequest(contact("Bob", "Jones", "555 0103", "bob@example.org"));

		book.search("Smith");
		assertEquals(2, book.results.size());
		assertEquals("Anna Smith", ContactUtil.getDisplayName((ContentExtractor) book.results.get(0)));
		assertEquals("Carl Smith", ContactUtil.getDisplayName((ContentExtractor) book.results.get(1)));

		// The directory answers with one more match, which goes in by name.
		Record directoryEntry = new Record();
		Bundle shown = new ArrayItemList();
		shown.add(new Record());
		shown.add("Bea Smith");
		directoryEntry.put(0, shown);
		Bundle matches = new ArrayItemList();
		matches.add(directoryEntry);
		Record response = new Record();
		response.put(1056968, matches);
		Task answer = new Task(0);
		answer.put(10007, response);
		book.onResult(answer, Z7Result.NONE);
		assertEquals(3, book.results.size());
		assertEquals("Bea Smith", ContactUtil.getDisplayName((ContentExtractor) book.results.get(1)));
	}
}
