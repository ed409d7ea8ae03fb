package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import relay.RelayData;
import relay.RelayServer;

/**
 * The SMS trigger, through the MIDlet started headless against the relay stand-in: with ann
 * signed in and the link to the relay closed, new mail for her makes the relay send a trigger
 * message to the phone's trigger port, and the phone connects and gets the mail.
 */
public class SmsTriggerTest {

	@Test
	public void aTriggerWhileTheLinkIsClosedConnectsAndSyncs() throws Exception {
		RelayData data = RelayData.load("stubs/relay/accounts.txt");
		RelayServer relay = new RelayServer(data);
		relay.start(0, 0);
		ServerSocket free = new ServerSocket(0);
		relay.triggerPort = free.getLocalPort();
		free.close();
		System.setProperty("sms.centre.port", String.valueOf(relay.getSmsPort()));
		Phone.start(relay.getPort());

		Phone.waitFor(TextViewer.class, 20000);
		// the trigger port (setting 6) the phone listens on
		ClientCore.getInstance().setSetting(6, new Integer(relay.triggerPort));
		Phone.signInFromLicence("ann@mail.example", "ann-pass");
		RelayData.Account ann = data.findAccount("ann@mail.example");
		int relayed = ann.folder(RelayData.INBOX).messages.size();
		waitForInbox(relayed);
		// the tasks that follow the sign-in connect again when they run
		Thread.sleep(3000);

		ClientCore.getConnection().disconnect();
		RelayData.Message mail = new RelayData.Message(data.nextId());
		mail.from = "bob@mail.example";
		mail.to = ann.address;
		mail.subject = "Trigger";
		mail.body = "";
		mail.date = System.currentTimeMillis();
		mail.unread = true;
		ann.folder(RelayData.INBOX).messages.add(mail);
		long end = System.currentTimeMillis() + 10000;
		// sent once the relay has seen the link close
		while (relay.wake(ann) == 0) {
			assertTrue("no trigger sent", System.currentTimeMillis() < end);
			assertFalse(ClientCore.getConnection().isConnected());
			Thread.sleep(200);
		}
		waitForInbox(relayed + 1);
		assertTrue(ClientCore.getConnection().isConnected());
	}

	/** Waits until ann's Inbox holds the number of mails, answering the dialogs shown meanwhile. */
	private static void waitForInbox(int count) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			Phone.closeNotices();
			Bundle accounts = ClientCore.getStore().getAccounts();
			if (accounts.size() == 1 && ((Folder) ((Account) accounts.get(0)).getDataStore().getMailDataStore()
					.getFolders(false).get(1)).ids.size() >= count) {
				return;
			}
			assertTrue("the Inbox has not " + count + " mails", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
