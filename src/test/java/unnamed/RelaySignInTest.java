package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import relay.RelayData;
import relay.RelayServer;

import com.pelvitec.client.Z7Socrates;

/**
 * The sign-in job as a user does it, through the MIDlet started headless against the relay
 * stand-in: licence, phone number, device identity, provider list, address and password, Sign In.
 * The phone is started once: the first account signs in, then "Add Account" tries a wrong
 * password; the signed-in account then sends a mail and changes a message's read mark (also just
 * before the account is refreshed, and twice before the changes go), Refresh Data runs while the
 * relay cannot be reached; the relay is restarted, and a second account of the first provider
 * signs in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelaySignInTest {

	static RelayServer relay;
	static RelayData data;
	/** Every dialog the phone has shown (an account's dialogs are cleared when it is dropped). */
	private static final Vector shown = new Vector();

	@BeforeClass
	public static void startPhone() throws Exception {
		data = RelayData.load("stubs/relay/accounts.txt");
		relay = new RelayServer(data);
		relay.start(0, 0);
		System.setProperty("sms.centre.port", String.valueOf(relay.getSmsPort()));
		Phone.start(relay.getPort());

		Displayable licence = Phone.waitFor(TextViewer.class, 20000);
		Field dialogs = CommandScreen.class.getDeclaredField("dialogStack");
		dialogs.setAccessible(true);
		dialogs.set(null, new Stack() {
			public Object push(Object dialog) {
				shown.addElement(dialog);
				return super.push(dialog);
			}
		});
		Phone.pressSoon("Accept");
		// the notice asking to allow the permissions comes when MicroEmulator has not granted them all
		if (Phone.waitForOther(licence) instanceof TextViewer) {
			Phone.pressSoon("Ok");
		}
		LoginForm phone = (LoginForm) Phone.waitFor(LoginForm.class, 10000);
		phone.getItemById(2).text = "447700900555";
		Phone.pressSoon("Next");
		// "To use ... we must confirm your device identity."
		assertTrue(Phone.waitForOther(phone) instanceof TextViewer);
		Phone.pressSoon("Ok");
		Phone.waitFor(MainSettingsScreen.class, 20000);
		assertTrue("the identity SMS reached the SMS centre", !relay.getIdentityMessages().isEmpty());
	}

	@Test
	public void a_signInKeepsTheAccountWithItsServices() throws Exception {
		signIn(1, "ann@mail.example", "ann-pass");
		long end = System.currentTimeMillis() + 20000;
		while (shownText("Sync calendar?") == null) {
			assertTrue("no calendar question", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		Phone.pressSoon("Yes");
		waitForText("Congratulations!");

		assertEquals(1, ClientCore.getStore().getAccounts().size());
		Account account = (Account) ClientCore.getStore().getAccounts().get(0);
		assertEquals(0x21, account.address.getHigh());
		assertEquals((byte) 1, account.serviceBinding.getServiceValue((short) 256));
		assertEquals((byte) 1, account.serviceBinding.getServiceValue((short) 257));
		// kept in the phone's store: read as a second start reads it
		Bundle saved = new AccountList().getAccounts();
		assertEquals(1, saved.size());
		assertEquals(account.address, ((Account) saved.get(0)).address);
		// the relay pushes the account's mail: the data file has three messages in ann's Inbox
		end = System.currentTimeMillis() + 20000;
		while (((Folder) account.getDataStore().getMailDataStore().getFolders(false).get(1)).ids.size() < 3) {
			assertTrue("the Inbox did not fill", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		// granted by the relay's settings package, which comes before the mail
		assertTrue(account.isServiceActive((short) 256));
		assertTrue(account.isServiceActive((short) 257));
	}

	@Test
	public void b_wrongPasswordAddsNoAccountAndShowsTheError() throws Exception {
		Phone.closeNotices();
		Phone.pressSoon("Add Account");
		signIn(2, "cleo@sample.example", "not-her-password");
		long end = System.currentTimeMillis() + 20000;
		while (shownText("(AM300)") == null) {
			assertTrue("no sign-in error shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		assertTrue(shownText("(AM300)").startsWith("Sign in incorrect"));
		Thread.sleep(1000);
		assertEquals(1, ClientCore.getStore().getAccounts().size());
		assertEquals(1, new AccountList().getAccounts().size());
		// the half-made account's logout has shown the account list again: the message stays
		assertTrue(CommandScreen.getTopDialog().title.indexOf("(AM300)") > 0);
	}

	@Test
	public void e_aRelayThatNoLongerKnowsTheAccountAsksForThePasswordAgain() throws Exception {
		Phone.closeNotices();
		int port = relay.getPort(), sms = relay.getSmsPort();
		relay.stop();
		relay = new RelayServer(data = RelayData.load("stubs/relay/accounts.txt"));
		relay.start(port, sms);
		Account ann = (Account) ClientCore.getStore().getAccounts().get(0);
		// "Check Mail" once the phone is linked again: the relay refuses the sync (reason 25)
		Thread.sleep(8000);
		TaskScheduler.submitCheckForUpdates(ann, null);
		waitForDialog("Your previous password is no longer valid for account 'ann@mail.example'", 20000);
		assertEquals(4, ann.accountStatus);
		Thread.sleep(1000); // the refusal of the other service's sync, asking the same
		Phone.pressSoon("Yes");
		AccountSetupScreen form = (AccountSetupScreen) Phone.waitFor(AccountSetupScreen.class, 10000);
		form.getItemById(15).text = "ann-pass";
		Phone.pressSoon("Ok");
		long end = System.currentTimeMillis() + 20000;
		while (ann.accountStatus != 3) {
			assertTrue("not signed in again", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void f_aSecondAccountAtTheSameProviderSignsInBesideTheFirst() throws Exception {
		Phone.closeNotices();
		MainSettingsScreen list = (MainSettingsScreen) Phone.current();
		BaseItem add = list.getItemById(4);
		assertEquals("Add Account", add.text);
		list.onEvent(list, add, 8);
		signIn(1, "bob@mail.example", "bob-pass");
		waitForDialog("Sync calendar?", 20000);
		Phone.pressSoon("No");
		waitForText("Congratulations!");
		Bundle accounts = ClientCore.getStore().getAccounts();
		assertEquals(2, accounts.size());
		assertEquals("bob@mail.example", ((Account) accounts.get(1)).accountName);
		assertTrue(!((Account) accounts.get(0)).address.equals(((Account) accounts.get(1)).address));
	}

	@Test
	public void c_composedMailReachesTheRelayWithItsSubject() throws Exception {
		MessageComposer composer = new MessageComposer(null, mail());
		((InputField) composer.getItemById(1)).setValue("bob@mail.example");
		((InputField) composer.getItemById(5)).setValue("Compose one");
		((InputField) composer.getItemById(6)).setValue("See you there");
		new SendReplyTask(composer).run();
		RelayData.Account bob = data.findAccount("bob@mail.example");
		long end = System.currentTimeMillis() + 20000;
		while (relayMessage(bob, "Compose one") == null) {
			assertTrue("the mail did not reach bob with its subject", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void d_readUnreadReadSendsEachChange() throws Exception {
		RelayData.Account ann = data.findAccount("ann@mail.example");
		for (int i = 0; i < 3; i++) {
			// what the viewer does for "Mark Read" and "Mark Unread"
			MailHeader h = mark("Lunch on Friday?", 1);
			// flag changes wait for a quiet spell; this is what the inactivity timer then does
			ConnectionManager.sendPending(null);
			long end = System.currentTimeMillis() + 20000;
			while (relayMessage(ann, h.address).unread != h.unread) {
				assertTrue("change " + (i + 1) + " did not reach the relay", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void da_aMarkWaitingAtAStartReachesTheRelay() throws Exception {
		MailHeader h = mark("Project notes", 1);
		// what ClientCore.startup does for each account when the phone starts again
		((Account) ClientCore.getStore().getAccounts().get(0)).refresh();
		RelayData.Message m = relayMessage(data.findAccount("ann@mail.example"), h.address);
		long end = System.currentTimeMillis() + 20000;
		while (!m.unread) {
			assertTrue("the mark did not reach the relay", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void db_readThenUnreadBothPendingLeaveTheRelayUnread() throws Exception {
		MailHeader h = mark("Quarterly report", 2);
		ConnectionManager.sendPending(null);
		Account ann = (Account) ClientCore.getStore().getAccounts().get(0);
		BaseService mail = ann.getServiceEntry(256);
		long end = System.currentTimeMillis() + 20000;
		while (!Codec.open(6, ann.accountId).isEmpty() || mail.hasPending() || mail.isBusy()) {
			assertTrue("the changes were not sent", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		assertTrue(relayMessage(data.findAccount("ann@mail.example"), h.address).unread);
	}

	@Test
	public void dc_refreshDataWithTheLinkDownRefillsOnceItIsBack() throws Exception {
		final Vector results = new Vector();
		Account ann = (Account) ClientCore.getStore().getAccounts().get(0);
		// the link drops and the relay cannot be reached
		Object port = ClientCore.getInstance().getSetting(9);
		ClientCore.getInstance().setSetting(9, "1");
		ClientCore.getConnection().closeStreams();
		while (ClientCore.getConnection().isConnected()) {
			Thread.sleep(100);
		}
		// what "Refresh Data" does, once its dialog is answered
		TaskScheduler.submitFullRefresh(ann, new CallbackListener() {
			public void onResult(Task task, Z7Result rc) {
				results.addElement(rc);
			}
		});
		long end = System.currentTimeMillis() + 60000;
		while (results.isEmpty()) {
			assertTrue("the refresh did not end", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		assertTrue("raised " + results.elementAt(0), !Z7Result.isFlagged((Z7Result) results.elementAt(0)));
		long back = System.currentTimeMillis();
		ClientCore.getInstance().setSetting(9, port);
		ClientCore.getConnection().start();
		Folder inbox = (Folder) mail().getFolders(false).get(1);
		end = System.currentTimeMillis() + 60000;
		while (ann.lastSyncTime < back || inbox.ids.size() < 3) {
			assertTrue("the Inbox was not filled again", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Marks the Inbox mail of the subject read or unread the given number of times, as the viewer does. */
	private static MailHeader mark(String subject, int times) {
		MailDataStore store = mail();
		Folder inbox = (Folder) store.getFolders(false).get(1);
		MailHeader h = null;
		for (int i = 0; i < inbox.ids.size() && (h == null || !subject.equals(h.address)); i++) {
			h = store.loadHeader(inbox.getIdAt(i));
		}
		assertTrue("no mail " + subject + " in the Inbox", h != null && subject.equals(h.address));
		for (int i = 0; i < times; i++) {
			h.unread = !h.unread;
			if (h.unread) {
				inbox.incrementAttempts();
			} else {
				inbox.decrementAttempts();
			}
			store.saveFolder(inbox);
			store.refreshHeader(h);
		}
		return h;
	}

	private static MailDataStore mail() {
		return ((Account) ClientCore.getStore().getAccounts().get(0)).getDataStore().getMailDataStore();
	}

	private static RelayData.Message relayMessage(RelayData.Account account, String subject) {
		synchronized (account) {
			for (RelayData.Folder f : account.folders) {
				for (RelayData.Message m : f.messages) {
					if (subject.equals(m.subject)) {
						return m;
					}
				}
			}
		}
		return null;
	}

	@Test
	public void c_editOfASyncedAppointmentOpensTheEditor() throws Exception {
		Phone.closeNotices();
		Displayable accounts = Phone.current();
		// an appointment of ann's calendar at noon today, with a reminder and shown as out of office
		RelayData.Event event = new RelayData.Event(data.nextId());
		event.subject = "Budget review";
		event.location = "Room 4";
		event.start = DateUtils.startOfDay(null).getTime() + 12 * 3600000L;
		event.end = event.start + 3600000L;
		event.reminder = 20;
		event.showAs = 1;
		synchronized (data.findAccount("ann@mail.example")) {
			data.findAccount("ann@mail.example").events.add(event);
		}
		Account account = (Account) ClientCore.getStore().getAccounts().get(0);
		CalendarStore store = (CalendarStore) account.getDataStore().getDataStore(257);
		long end = System.currentTimeMillis() + 20000;
		while (store.getRecordsBetween(new Date(event.start), new Date(event.end)).size() == 0) {
			assertTrue("the appointment did not reach the calendar", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		// the calendar tab gets the focus: today's month view; Open shows the day, Details... the appointment
		CalendarManager calendar = CalendarManager.getInstance(account);
		calendar.onSelectionChanged(0, true);
		calendar.commandAction(CommandScreen.cmdOpenSecondary, Phone.current());
		calendar.commandAction(CommandScreen.cmdDetailsMore, Phone.current());
		Phone.pressSoon("Edit");
		end = System.currentTimeMillis() + 5000;
		while (!(Phone.current() instanceof ItemListScreen) || Phone.current() instanceof DetailScreen) {
			assertTrue("no editor; current is " + Phone.current(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		ItemListScreen editor = (ItemListScreen) Phone.current();
		assertEquals("Budget review", editor.getItemById(1001).text);
		assertTrue("the reminder is on", ((CheckItem) editor.getItemById(1006)).checked);
		assertEquals("Out of office", ((CheckableList) editor.getItemById(1008)).getSelectedItem());
		Z7Socrates.setCurrent(accounts); // back to the account list the next tests start from
	}

	/** Chooses a provider (1 the first) and signs in with the address and password. */
	private static void signIn(int provider, String address, String password) throws Exception {
		MainSettingsScreen providers = (MainSettingsScreen) Phone.waitFor(MainSettingsScreen.class, 20000);
		providers.selectById(provider);
		Phone.closeNotices();
		Phone.pressSoon("Next");
		AccountSetupScreen form = (AccountSetupScreen) Phone.waitFor(AccountSetupScreen.class, 10000);
		form.getItemById(20).text = address;
		form.getItemById(15).text = password;
		Phone.pressSoon("Sign In");
	}

	/** The text of a dialog shown since the licence that contains the given text, or null. */
	private static String shownText(String text) {
		synchronized (shown) {
			for (int i = 0; i < shown.size(); i++) {
				String title = ((InfoDialog) shown.elementAt(i)).title;
				if (title != null && title.indexOf(text) >= 0) {
					return title;
				}
			}
		}
		return null;
	}

	/** Waits until the dialog on top holds the given text. */
	private static void waitForDialog(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!CommandScreen.hasDialogs() || CommandScreen.getTopDialog().title.indexOf(text) < 0) {
			assertTrue("no dialog '" + text + "'", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits until the screen shown holds an item whose text contains the given text. */
	private static void waitForText(String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Displayable d = Phone.current();
			if (d instanceof ItemListScreen) {
				BaseItem item = ((ItemListScreen) d).getItemById(0);
				if (item != null && item.text != null && item.text.indexOf(text) >= 0) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen with '" + text + "'; current is " + Phone.current());
	}
}
