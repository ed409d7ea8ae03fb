package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import relay.RelayData;
import relay.RelayServer;

public class MeetingResponseTest {

	@Test
	public void acceptingADeliveredInvitationFilesItAsAcceptedAndMailsTheReplyToTheOrganizer() throws Exception {
		RelayData data = RelayData.load("stubs/relay/accounts.txt");
		RelayServer relay = new RelayServer(data);
		relay.start(0, 0);
		// the data file invites ann to bob's "Budget review", 2026-12-23 14:00-15:00 UTC
		Account account = Phone.signIn(relay, "ann@mail.example", "ann-pass");
		MailHeader header = Phone.waitForMail(account, 1, "Budget review");
		MailDataStore mail = account.getDataStore().getMailDataStore();

		MessageViewer viewer = new MessageViewer();
		viewer.account = account;
		viewer.header = header;
		viewer.message = mail.getMessage(header.index, header.type);
		viewer.previousDisplay = Phone.current();
		CalendarStore calendar = (CalendarStore) account.dataStoreManager.getDataStore(257);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2026, Calendar.DECEMBER, 23, 14, 0);
		Date start = utc.getTime();
		ArrayItemList day = new ArrayItemList();
		// while a sync runs the answer is refused ("A sync is in progress"): the user tries again
		for (int i = 0; i < 100 && day.isEmpty(); i++) {
			if (AccountList.isSyncing(account) || account.dataStoreManager.hasPendingData()) {
				Thread.sleep(100);
			} else {
				new MeetingResponseTask(viewer, CommandScreen.cmdAccept, 3).run();
			}
			day = calendar.getRecordsBetween(new Date(start.getTime() - 3600000L), new Date(start.getTime() + 7200000L));
		}
		assertEquals(1, day.size());
		assertEquals(new Integer(3), ((Bookmark) day.get(0)).getSlot());
		// the reply reaches the organizer's Inbox on the relay
		RelayData.Folder bobsInbox = data.findAccount("bob@mail.example").folder(RelayData.INBOX);
		long end = System.currentTimeMillis() + 20000;
		while (!bobsInbox.messages.get(bobsInbox.messages.size() - 1).subject.equals("Accepted:Budget review")) {
			assertTrue("no reply in the organizer's Inbox", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
