package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class MeetingResponseTest {

	@Test
	public void acceptingAMeetingPutsItInTheCalendarAsAcceptedAndQueuesTheReply() throws Exception {
		Account account = new Account("me");
		MailDataStore mail = MailDataStoreTest.openStore(account);
		SyncMapDataStore stores = mail.account;
		account.dataStoreManager = stores;
		stores.initDataStore((short) 257);
		account.serviceStatus.put(257, new Byte((byte) 1));
		ClientCore.dataStore.accounts.addAccount(account);

		Calendar c = Calendar.getInstance(DateUtils.defaultZone());
		DateUtils.clearTime(c);
		Date start = new Date(c.getTime().getTime() + 86400000L + 9 * 3600000L);
		Bookmark request = new Bookmark();
		request.put(1055745, "Planning");
		request.setStartTime(start);
		request.setEndTime(new Date(start.getTime() + 3600000L));
		request.put(1055765, new Date(start.getTime() - 86400000L));
		MailMessage invitation = MailDataStoreTest.mail(1, "Planning", true);
		invitation.put(1054745, request);
		MailHeader header = MailDataStoreTest.receive(mail, invitation);

		MessageViewer viewer = new MessageViewer();
		viewer.account = account;
		viewer.header = header;
		viewer.message = invitation;
		viewer.previousDisplay = new ItemListScreen2(null);
		// the viewer is on screen when the user answers
		com.pelvitec.client.Z7Socrates.setCurrent(viewer.previousDisplay);
		for (int i = 0; i < 100 && ScreenController.getCurrentDisplayable() != viewer.previousDisplay; i++) {
			Thread.sleep(20);
		}
		new MeetingResponseTask(viewer, CommandScreen.cmdAccept, 3).run();

		CalendarStore calendar = (CalendarStore) stores.getDataStore(257);
		ArrayItemList day = calendar.getRecordsBetween(new Date(start.getTime() - 3600000L), new Date(start.getTime() + 7200000L));
		assertEquals(1, day.size());
		assertEquals(new Integer(3), ((Bookmark) day.get(0)).getSlot());
		Folder2 outbox = (Folder2) mail.getFolders(true).get(2);
		assertEquals(1, outbox.ids.size());
		MailHeader[] rows = mail.fillHeaderWindow(new MailHeader[1], 0, 2, true);
		assertTrue(rows[0].address.startsWith("Accepted:"));
	}
}
