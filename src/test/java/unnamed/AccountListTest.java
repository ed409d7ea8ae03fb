package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * The account store, kept in MicroEmulator's in-memory record stores.
 */
public class AccountListTest {

	@Test
	public void anAccountComesBackAfterTheStoreIsReadAgainAndAFourthIsRefused() {
		MailDataStoreTest.openStore(new Account("setup"));
		AccountList store = new AccountList();
		store.clearAccounts();
		Account ann = store.findAccount("ann@mail.example");
		ann.address = new UniqueId(33, 7, (byte) ann.accountId);
		ann.putProperty(256, 5);
		assertTrue(store.commitAccount(ann));

		Account again = new AccountList().findAccount(ann.accountId);
		assertEquals("ann@mail.example", again.accountName);
		assertEquals(ann.address, again.address);
		assertEquals(5, again.properties.getInt(256, 0));

		assertTrue(store.addAccount(store.findAccount("bob@mail.example")));
		assertTrue(store.addAccount(store.findAccount("cleo@sample.example")));
		assertFalse(store.canAdd());
		assertFalse(store.addAccount(store.findAccount("dan@mail.example")));
		assertEquals(3, new AccountList().count());
	}

	@Test
	public void anExclusiveAccountRefusesAnyFurtherAccount() {
		MailDataStoreTest.openStore(new Account("setup2"));
		AccountList store = new AccountList();
		store.clearAccounts();
		Account work = store.findAccount("work@corp.example");
		work.exclusive = true;
		assertTrue(store.addAccount(work));
		assertFalse(store.addAccount(store.findAccount("ann@mail.example")));
	}

	@Test
	public void aLegacyStoreWhoseSettingsCannotBeReadIsKept() throws Exception {
		MailDataStoreTest.openStore(new Account("setup3"));
		RecordStore legacy = RecordStore.openRecordStore("Z7AccountsNSettings", true);
		legacy.addRecord(new byte[] { 0x18 }, 0, 1); // too short for the settings version
		legacy.closeRecordStore();

		Z7Socrates.controller.onPreInit();
		RecordStore kept = RecordStore.openRecordStore("Z7AccountsNSettings", false);
		assertEquals(1, kept.getNumRecords());
		kept.closeRecordStore();
	}

	@Test
	public void aVoicemailServiceTurnedOnIsKeptThoughNoStoreHoldsIt() {
		Account account = new Account("voicemail");
		account.dataStoreManager = MailDataStoreTest.openStore(account).account;
		assertEquals(ResultCode.DEFAULT, account.setServiceState((short) 281, (short) 1));
		assertEquals(1, account.getServiceState((short) 281));
	}
}
