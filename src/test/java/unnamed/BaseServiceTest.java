package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * A local change goes out in one sync packet and the server's item result clears it.
 */
public class BaseServiceTest
{
	private static final UniqueId DEVICE = new UniqueId(0x101, 1, (byte) 0);
	private static final UniqueId SERVICE = new UniqueId(15, 1, (byte) 1);

	/** Mail store with no local items behind it. */
	static class Store extends SyncDataStore
	{
		Store(SyncMapDataStore map)
		{
			super(map, 256);
		}

		public void notifyResult(short type, Object o, Z7Result resultCode) {}
		public Z7Result fetchAll() { return Z7Result.NONE; }
		public boolean checkItem(BaseOperation f, BaseCommand c, SyncRecord r, Z7Result rc) { return true; }
		public Z7Result deleteItem(BaseOperation f, BaseCommand c) { return Z7Result.NONE; }
		public Z7Result updateEntry(BaseOperation f, BaseCommand c, ConfigBlock b, BaseCommand[] cs, ChangeKey[] ks) { return Z7Result.NONE; }
		public Z7Result createEntry(BaseOperation f, BaseCommand c, ConfigBlock[] bs) { return Z7Result.NONE; }
		public Z7Result createMergedEntry(BaseOperation f, ConfigBlock b, BaseCommand[] cs, ChangeKey[] ks) { return Z7Result.NONE; }
		Z7Result finishClear() { return Z7Result.NONE; }
	}

	@Test
	public void localChangeGoesOutOnceAndItemResultClearsIt() throws Exception
	{
		HeadlessDevice.start(); // record stores for the sync map
		PipedInputStream relayIn = new PipedInputStream(65536);
		PipedOutputStream clientOut = new PipedOutputStream(relayIn);
		ConfigStore config = new ConfigStore();
		config.setLocalAddress(DEVICE);
		ActivityTrackingConnection client = new ActivityTrackingConnection(null, null, config, new ConnectionCodec());
		client.resetStreams(new DataOutputStream(clientOut), new DataInputStream(new ByteArrayInputStream(new byte[0])));
		ConfigStore relayConfig = new ConfigStore();
		relayConfig.setLocalAddress(SERVICE);
		ActivityTrackingConnection relay = new ActivityTrackingConnection(null, null, relayConfig, new ConnectionCodec());
		relay.resetStreams(new DataOutputStream(new ByteArrayOutputStream()), new DataInputStream(relayIn));
		final Vector packets = new Vector();
		relay.handlerForContentId((byte) 0, (short) 256, new CommandHandler()
		{
			public Z7Result handleRequest(Object ref, PacketHeader h, short c, short cmd, InputStream is) { return take(is); }
			public Z7Result handleResponse(Object ref, PacketHeader h, short c, short cmd, InputStream is) { return take(is); }
			public Z7Result handleNotification(Object ref, PacketHeader h, short c, short cmd, InputStream is) { return take(is); }

			private Z7Result take(InputStream is)
			{
				try
				{
					packets.addElement(ProtocolReader.read(is));
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
				return Z7Result.NONE;
			}
		});

		Account account = new Account("a");
		account.accountId = 1;
		Store store = new Store(new SyncMapDataStore(account));
		TransactionLog log = new TransactionLog(new ItemMap(), new ChangeResolver()
		{
			public boolean resolve(SyncRecord logged, SyncRecord change, SyncRecord[] result, boolean forced)
			{
				return false;
			}
		});
		ClientMailSyncServiceInfo info = new ClientMailSyncServiceInfo(client, SERVICE, (byte) 1, (short) 256, null, store, store, (short) 0);
		CountedService service = new CountedService((short) 0, null, store, info, log, false);
		service.setActive(false);

		MailIdentifier mail = new MailIdentifier(7, 2, -1, (short) 256);
		service.notifyChange(new ByteValue(2), mail, null, null, null, 0);
		service.notifyChange(new ByteValue(2), new MailIdentifier(8, 2, -1, (short) 256), null, null, null, 0);
		assertEquals(2, log.getChangeCount2((short) 0, 1));

		service.sendChanges(false);
		relay.processInput();

		assertEquals(1, packets.size());
		Bundle sent = (Bundle) ((Record) packets.elementAt(0)).get(SyncRequest.KEY_CHANGES);
		assertEquals(2, sent.size());
		assertEquals(2, log.getChangeCount2((short) 0, 2));

		// the server accepts the first change
		SyncRecord first = new SyncRecord((Record) sent.get(0));
		SyncChangeMessage result = new SyncChangeMessage(Z7Result.NONE);
		result.copyFrom(first);
		ArrayItemList changes = new ArrayItemList();
		changes.add(result);
		Record reply = new Record();
		reply.put(SyncRequest.KEY_CHANGES, changes);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ProtocolReader.write(reply, bytes);
		service.processData(null, new ByteArrayInputStream(bytes.toByteArray()), 2);

		assertEquals(1, log.getChangeCount2((short) 0, 2));
		assertTrue(service.findItem(mail) != null);
	}
}
