package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/**
 * The mail store of one account, kept in MicroEmulator's in-memory record stores.
 */
public class MailDataStoreTest
{
	private static int nextAccountId = 40;

	private Account account;
	private MailDataStore store;

	/** A fresh account with its mail store: folders inbox 1, outbox 2, drafts 4, sent 5. */
	static MailDataStore openStore(Account account)
	{
		HeadlessDevice.start();
		if (com.pelvitec.client.Z7Socrates.activeApp == null)
		{
			// the MIDlet gives the screens a Display; its constructor sets up the core
			org.microemu.MIDletContext context = new org.microemu.MIDletContext();
			org.microemu.MIDletBridge.setThreadMIDletContext(context);
			new com.pelvitec.client.Z7Socrates();
			org.microemu.MIDletBridge.registerMIDletContext(context);
		}
		if (ClientCore.instance.network == null)
		{
			ClientCore.instance.network = new ConnectionManager(null,
					new ActivityTrackingConnection(null, null, new ConfigStore(), new ConnectionCodec()), null);
		}
		if (ClientCore.dataStore == null)
		{
			ClientCore.dataStore = new AccountHolder();
			// an active account other than the tested ones: the folder view ignores their updates
			Account other = new Account("other");
			other.accountId = 99;
			ClientCore.dataStore.accounts.addAccount(other);
		}
		if (TaskScheduler.getInstance() == null)
		{
			new TaskScheduler(null); // not started: the pending-change task only queues
		}
		if (UiController.sink == null)
		{
			UiController.sink = new AppEventHandler();
		}
		account.accountId = nextAccountId++;
		account.serverName = "me@example.com";
		account.serviceBinding = new SettingsMediator(account, new UniqueId());
		SyncMapDataStore manager = new SyncMapDataStore(account);
		manager.initDataStore((short) 256);
		return manager.getMailDataStore();
	}

	/** A received mail as the sync engine hands it over. */
	static MailMessage mail(int folder, String subject, boolean unread)
	{
		MailMessage m = new MailMessage();
		m.put(1051673, new Integer(folder));
		m.setSubject(subject);
		m.setBody("Body of " + subject);
		m.setSender(new MailAddress(1, "bob@example.com", "Bob", 1));
		m.setDeliveryTime(new Date(1200000000000L));
		m.setUnread(unread);
		return m;
	}

	/** Stores a mail arriving from the server, with the sync map item the engine keeps for it. */
	static MailHeader receive(MailDataStore store, MailMessage m)
	{
		BaseCommand[] key = new BaseCommand[1];
		ChangeKey[] payload = new ChangeKey[1];
		assertTrue(Z7Result.isSuccess(store.createMergedEntry(new ByteValue(1), m, key, payload)));
		store.addMapItem(new ChangeRecord(1, store.getAccountIndex(), key[0], payload[0], (short) 0));
		return store.loadHeader(((MailIdentifier) key[0]).getIntId2());
	}

	private Folder inbox()
	{
		return (Folder) store.getFolders(true).get(1);
	}

	private int pendingChanges()
	{
		return Codec.open(6, account.accountId).getIds().length;
	}

	@Before
	public void setUp()
	{
		account = new Account("me");
		store = openStore(account);
	}

	@Test
	public void savedMailIsListedWithItsUnreadCountAndComesBackWhole()
	{
		store.saveMail(mail(1, "Read one", false), null);
		store.saveMail(mail(1, "Hello", true), null);

		assertEquals(2, inbox().ids.size());
		assertEquals(1, inbox().attempts);
		MailHeader[] rows = store.fillHeaderWindow(new MailHeader[5], 0, 1, true);
		MailHeader h = rows[1].unread ? rows[1] : rows[0];
		assertEquals("Hello", h.address);
		assertEquals("Bob", h.displayName);
		assertTrue(h.unread);
		MailMessage back = store.getMessage(h.index, h.type);
		assertEquals("Hello", back.getSubject());
		assertEquals("Body of Hello", back.getBody());
		assertEquals("bob@example.com", back.getSender().getAddress());
		assertEquals(new Date(1200000000000L), back.getDeliveryTime());
	}

	@Test
	public void markReadAndDeleteChangeTheFolderAndLogOneChangeEach()
	{
		MailHeader h = receive(store, mail(1, "Hello", true));
		assertEquals(1, inbox().attempts);
		int before = pendingChanges();

		// what the folder view does for "Mark read"
		Folder f = inbox();
		h.unread = false;
		f.decrementAttempts();
		store.saveFolder(f);
		store.refreshHeader(h);
		assertEquals(0, inbox().attempts);
		assertFalse(store.loadHeader(h.id).unread);
		assertEquals(before + 1, pendingChanges());

		store.deleteMail(h);
		assertEquals(0, inbox().ids.size());
		assertEquals(before + 2, pendingChanges());
	}

	@Test
	public void aStoredDraftThatIsSentLeavesTheDrafts()
	{
		MailHeader h = new MailHeader((short) 4);
		MailMessage m = mail(4, "Draft", false);
		assertTrue(store.storeDraft(h, m));
		Folder drafts = (Folder) store.getFolders(true).get(4);
		assertEquals(1, drafts.ids.size());

		assertTrue(store.sendMessage(h, m));
		assertEquals(0, ((Folder) store.getFolders(true).get(4)).ids.size());
		assertEquals(1, ((Folder) store.getFolders(true).get(2)).ids.size());
	}

	@Test
	public void scrollingFurtherThanTheWindowShowsTheNewRows()
	{
		for (int i = 0; i < 12; i++)
		{
			MailMessage m = mail(1, "Mail " + i, false);
			m.setDeliveryTime(new Date(1200000000000L - i * 60000L));
			store.saveMail(m, null);
		}
		MailHeader[] rows = store.fillHeaderWindow(new MailHeader[4], 0, 1, true);
		assertEquals("Mail 0", rows[0].address);

		rows = store.fillHeaderWindow(rows, 6, 1, false);
		assertEquals("Mail 6", rows[0].address);
		assertEquals("Mail 9", rows[3].address);
	}
}
