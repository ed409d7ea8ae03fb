package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import relay.RelayData;

/**
 * Jobs of a signed-in user, on the MIDlet started headless and signed in to the relay stand-in
 * as ann@mail.example the way RelaySignInTest does it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignedInPhoneTest {

	private static Account account;

	@BeforeClass
	public static void signIn() throws Exception {
		RelaySignInTest.startPhone();
		new RelaySignInTest().a_signInKeepsTheAccountWithItsServices();
		account = (Account) ClientCore.getStore().getAccounts().get(0);
		CommandScreen.clearDialogs();
	}

	@Test
	public void c_yesOnTheDeleteConfirmationDeletesTheEvent() throws Exception {
		CalendarManager calendar = CalendarManager.getInstance(account);
		calendar.onSelectionChanged(0, true);
		CalendarStore store = (CalendarStore) account.getDataStore().getDataStore(257);
		Calendar c = Calendar.getInstance(DateUtils.defaultZone());
		DateUtils.clearTime(c);
		Date start = new Date(c.getTime().getTime() + 86400000L + 5 * 3600000L);
		Bookmark apt = new Bookmark();
		apt.put(1055745, "Early call");
		apt.setStartTime(start);
		apt.setEndTime(new Date(start.getTime() + 1800000L));
		store.addAppointment(apt);
		ArrayItemList day = store.getRecordsBetween(start, new Date(start.getTime() + 1800000L));
		assertEquals(1, day.size());
		// the user deletes it once its add has gone to the relay (until then it has no sync map item)
		RelayData.Account ann = RelaySignInTest.data.findAccount("ann@mail.example");
		long end = System.currentTimeMillis() + 20000;
		while (!relayHas(ann, "Early call")) {
			assertTrue("the appointment did not reach the relay", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}

		// what Delete on the event does, then the Yes soft key
		InfoDialog ask = CommandScreen.showDialogWithData("Do you want to delete the Event 'Early call'?", 2, day.get(0), calendar);
		assertEquals(CommandScreen.cmdYes, ask.primaryCommand);
		ask.dispatchCommand(ask.primaryCommand);
		// the store drops it once the deletion is queued for the relay
		end = System.currentTimeMillis() + 10000;
		while (store.getRecordsBetween(start, new Date(start.getTime() + 1800000L)).size() != 0) {
			assertTrue("the event is still there", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void a_aChangedDeviceNumberStartsReidentification() throws Exception {
		int sent = RelaySignInTest.relay.getIdentityMessages().size();
		TabScreen tabs = new TabScreen();
		SettingsScreen settings = new SettingsScreen(tabs);
		tabs.addTab(3, settings);
		settings.onSelectionChanged(3, true); // General
		tabs.setCommandListener(settings);
		com.pelvitec.client.Z7Socrates.setCurrent(tabs);
		Phone.waitFor(TabScreen.class, 5000);
		// the user edits "The phone number of the device is" and presses Ok
		((InputField) settings.getItemById(0)).handleKey(8);
		((TextBox) Phone.waitFor(TextBox.class, 5000)).setString("447700900777");
		Phone.press("Ok");
		Phone.waitFor(TabScreen.class, 5000);
		// "To use ... we must confirm your device identity.": Ok
		long end = System.currentTimeMillis() + 20000;
		InfoDialog dialog = waitForDialog("device identity", end);
		dialog.dispatchCommand(dialog.primaryCommand);
		while (RelaySignInTest.relay.getIdentityMessages().size() == sent
				|| !"447700900777".equals(ClientCore.getInstance().getSetting(5))) {
			assertTrue("the new number was not confirmed and kept", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void b_refreshDataBringsTheAccountsMailAgainInPlaceOfWhatThePhoneHeld() throws Exception {
		MailDataStore mail = account.getDataStore().getMailDataStore();
		int relayed = RelaySignInTest.data.findAccount("ann@mail.example").folder(RelayData.INBOX).messages.size();
		// the sign-in waits for the first mails only; the rest of the relay's Inbox may still be coming
		long end = System.currentTimeMillis() + 20000;
		while (inbox(mail).ids.size() < relayed) {
			assertTrue("the Inbox did not fill", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		MailDataStoreTest.receive(mail, MailDataStoreTest.mail(1, "Only on the phone", false));
		assertEquals(relayed + 1, inbox(mail).ids.size());

		account.getServiceEntry(256).refresh();

		end = System.currentTimeMillis() + 20000;
		while (inbox(mail).ids.size() != relayed) {
			assertTrue("the Inbox holds " + inbox(mail).ids.size(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		MailHeader[] rows = mail.fillHeaderWindow(new MailHeader[relayed], 0, 1, true);
		for (int i = 0; i < rows.length; i++) {
			assertTrue(!"Only on the phone".equals(rows[i].address));
		}
	}

	@Test
	public void d_aChoiceOnTheCalendarTabLeavesTheFolderChoice() throws Exception {
		AttributeKey folders = new AttributeKey((short) 256, 0, 4);
		Object before = account.serviceBinding.getValue(folders).value;
		AccountSettingsScreen screen = new AccountSettingsScreen(account);
		screen.selectById(1);
		screen.onEvent(screen, null, Canvas.FIRE); // "Settings"
		screen.onSelectionChanged(3, true); // the Calendar tab
		// "Today backward for": open, down to "2 days", close; then Save
		ChoiceItem backward = (ChoiceItem) screen.getItemById(6);
		backward.handleKey(Canvas.FIRE);
		while (backward.getSelectedIndex() < 2) {
			backward.handleKey(Canvas.DOWN);
		}
		backward.handleKey(Canvas.FIRE);
		screen.commandAction(CommandScreen.cmdSave, screen);
		long end = System.currentTimeMillis() + 10000;
		while (Phone.current() != screen.handleLeftSoftKey()) { // the save done, the screen before
			assertTrue("the save did not end", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		assertEquals(before, account.serviceBinding.getValue(folders).value);
	}

	@Test
	public void e_aSenderBarredInTheListIsThereWhenPreferencesAreLoadedAgain() throws Exception {
		Displayable before = Phone.current();
		new BarredSendersManager(before).showBarredSenders();
		Phone.waitForOther(before);
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			CommandScreen.clearDialogs(); // a notice of mail come meanwhile
			try {
				Phone.press("New");
				break;
			} catch (AssertionError e) {
				assertTrue(System.currentTimeMillis() < end);
			}
		}
		((TextBox) Phone.waitFor(TextBox.class, 5000)).setString("bob@mail.example");
		Phone.press("Ok");
		Object[] list = new Object[1];
		((Preferences) Codec.load(8, 0, ((Integer) ClientCore.getInstance().getSetting(10002)).intValue()))
				.fillAttributes(Preferences.PROTECTED_FLAG, list, new short[1]);
		assertTrue(((Bundle) list[0]).contains("bob@mail.example"));
	}

	@Test
	public void f_anAppointmentWithItsReminderOffSchedulesNoReminder() throws Exception {
		Record reminders = Session.getInstance().store;
		int before = reminders.getRecord(account.accountId) == null ? 0 : reminders.getRecord(account.accountId).size();
		Date start = new Date(System.currentTimeMillis() + 3600000L);
		Bookmark apt = new Bookmark();
		apt.put(1055745, "noremind");
		apt.put(1055755, Boolean.FALSE);
		apt.setStartTime(start);
		apt.setEndTime(new Date(start.getTime() + 1800000L));
		((CalendarStore) account.getDataStore().getDataStore(257)).addAppointment(apt);
		assertEquals(before, reminders.getRecord(account.accountId) == null ? 0 : reminders.getRecord(account.accountId).size());
	}

	@Test
	public void g_aSettingsScreenLeftIsNotRebuiltWhenTheAlertsAreStoredAgain() throws Exception {
		TabScreen tabs = new TabScreen();
		SettingsScreen settings = new SettingsScreen(tabs);
		tabs.addTab(2, settings);
		settings.onSelectionChanged(2, true); // Alerts and Notif's
		// Back, and Yes on "Any changes made will be discarded, Continue?"
		settings.commandAction(CommandScreen.cmdBack, tabs);
		InfoDialog dialog = waitForDialog("discarded", System.currentTimeMillis() + 10000);
		dialog.dispatchCommand(dialog.primaryCommand);
		Object beep = settings.getItemById(29);
		// the account's alerts are stored again, as a later Save does
		ServiceCache alerts = account.getServiceContent((short) 256);
		alerts.notifyHandlers(0, -1, alerts.lookup(0, -1), false);
		assertSame(beep, settings.getItemById(29));
	}

	/** The dialog whose title holds part, once shown; notices of mail come meanwhile are closed. */
	private static InfoDialog waitForDialog(String part, long end) throws InterruptedException {
		InfoDialog dialog;
		while ((dialog = CommandScreen.getTopDialog()) == null || dialog.title.indexOf(part) < 0) {
			assertTrue("no dialog \"" + part + "\"", System.currentTimeMillis() < end);
			if (dialog != null) {
				dialog.dispatchCommand(dialog.primaryCommand);
			}
			Thread.sleep(50);
		}
		return dialog;
	}

	private static Folder inbox(MailDataStore mail) {
		return (Folder) mail.getFolders(false).get(1);
	}

	private static boolean relayHas(RelayData.Account account, String subject) {
		synchronized (account) {
			for (RelayData.Event e : account.events) {
				if (subject.equals(e.subject)) {
					return true;
				}
			}
		}
		return false;
	}
}
